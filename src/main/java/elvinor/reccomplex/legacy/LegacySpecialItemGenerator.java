/*
 * Turns two legacy generator ids into randomly built item stacks. After the id is normalized, the
 * book tag yields either a renamed plain book or a signed written book holding a generated poem.
 * The artifact tag yields a named weapon, bow or armor piece, enchanted through the supplied
 * registries, and any other id yields an empty Optional. supports applies the same id test without
 * building anything, and every random choice is drawn from the caller's RandomSource.
 */
package elvinor.reccomplex.legacy;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Legacy RecurrentComplex JSON stores generator ids for special items. This makes the "book" and "artifact" entries
 * produce vanilla-compatible content.
 */
public final class LegacySpecialItemGenerator
{
    /**
     * Name and word pools; every entry is drawn through pick, so each list must stay non-empty.
     */
    private static final List<String> NAMES = List.of("Erik", "Magnus", "Lukas", "Elias", "Kristian", "Sofia", "Anna", "Liv", "Maria", "Helena");
    private static final List<String> SURNAMES = List.of("Stoneson", "Riversdottir", "Ashen", "Stormward", "Moonkeeper", "Blackroot", "Goldleaf");
    private static final List<String> TRAITS = List.of("Ominous", "Odd", "Silent", "Furious", "Forgotten", "Lost", "Heroic", "Glorious", "Crimson", "Sinister");
    private static final List<String> POWERS = List.of("Tears", "Twilight", "Light", "Fire", "Luck", "Cold", "Wealth", "Magic", "Nature", "Salvation");
    private static final List<String> POEM_NOUNS = List.of("stone", "river", "moon", "fire", "heart", "sword", "winter", "summer", "shadow", "tower");
    private static final List<String> POEM_VERBS = List.of("whispers", "waits", "falls", "shines", "wanders", "remembers", "dreams", "burns");
    private static final List<String> POEM_ADJECTIVES = List.of("silent", "golden", "cold", "wild", "lonely", "ancient", "red", "distant");

    /**
     * Only static helpers; no instances are made.
     */
    private LegacySpecialItemGenerator()
    {
    }

    /**
     * The id is normalized before matching, so generate and supports accept the same spellings; an
     * unrecognized id gives Optional.empty() rather than a stack.
     */
    public static Optional<ItemStack> generate(String legacyItemId, RandomSource random, HolderLookup.Provider registries)
    {
        return switch (LegacyInventoryGenerationHandler.normalizeLegacyItemId(legacyItemId))
        {
            case "reccomplex:book_generation_tag" -> Optional.of(generateBook(random));
            case "reccomplex:artifact_generation_tag" -> Optional.of(generateArtifact(random, registries));
            default -> Optional.empty();
        };
    }

    /**
     * Must list exactly the ids that generate handles, or the two methods will disagree about
     * which entries are special.
     */
    static boolean supports(String legacyItemId)
    {
        return switch (LegacyInventoryGenerationHandler.normalizeLegacyItemId(legacyItemId))
        {
            case "reccomplex:book_generation_tag", "reccomplex:artifact_generation_tag" -> true;
            default -> false;
        };
    }

    private static ItemStack generateBook(RandomSource random)
    {
        // nextFloat is in [0, 1), so each branch has even odds.
        return random.nextFloat() < 0.5F ? generateNamedBook(random) : generateWrittenBook(random);
    }

    private static ItemStack generateNamedBook(RandomSource random)
    {
        // A plain book whose only content is a random "Name Surname" display name, such as "Erik
        // Ashen".
        ItemStack stack = new ItemStack(Items.BOOK);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(randomName(random)));
        return stack;
    }

    private static ItemStack generateWrittenBook(RandomSource random)
    {
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        String author = randomName(random);
        // Mixes a lower-case poem noun with a capitalized power, for example "The moon of Fire".
        String title = "The " + pick(POEM_NOUNS, random) + " of " + pick(POWERS, random);
        // Arguments are title, author, generation 0 (an original copy), a single page holding the
        // whole poem, and resolved set to true.
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title),
                author,
                0,
                List.of(Filterable.passThrough(Component.literal(poemText(random)))),
                true
        ));
        return stack;
    }

    private static ItemStack generateArtifact(RandomSource random, HolderLookup.Provider registries)
    {
        // One of the 22 specs is chosen with equal weight, then one of that spec's names, so a
        // spec with fewer names repeats each of them more often.
        ItemSpec spec = pick(artifacts(), random);
        ItemStack stack = new ItemStack(spec.item());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(artifactName(pick(spec.names(), random), random)));
        // nextInt(3) gives 0..2, so the primary enchantment lands at level 1 to 3.
        enchant(stack, primaryEnchantment(spec.kind()), 1 + random.nextInt(3), registries);
        // A 45% chance of also adding Unbreaking at level 1 or 2.
        if (random.nextFloat() < 0.45F)
            enchant(stack, Enchantments.UNBREAKING, 1 + random.nextInt(2), registries);
        return stack;
    }

    /**
     * Quietly does nothing when the key is null or when the registries give no matching holder;
     * flatMap folds a missing registry and a missing entry into the same empty result.
     */
    private static void enchant(ItemStack stack, ResourceKey<Enchantment> enchantment, int level, HolderLookup.Provider registries)
    {
        if (enchantment == null)
            return;
        Optional<Holder.Reference<Enchantment>> holder = registries.lookup(Registries.ENCHANTMENT).flatMap(lookup -> lookup.get(enchantment));
        holder.ifPresent(value -> stack.enchant(value, level));
    }

    private static String poemText(RandomSource random)
    {
        StringBuilder builder = new StringBuilder();
        // Between 8 and 12 lines, since nextInt(5) gives 0..4.
        int lines = 8 + random.nextInt(5);
        for (int i = 0; i < lines; i++)
        {
            builder.append("The ").append(pick(POEM_ADJECTIVES, random)).append(' ')
                    .append(pick(POEM_NOUNS, random)).append(' ').append(pick(POEM_VERBS, random));
            // Newlines go only between lines, so the page text has no trailing line break.
            if (i + 1 < lines)
                builder.append('\n');
        }
        return builder.toString();
    }

    private static String randomName(RandomSource random)
    {
        return pick(NAMES, random) + " " + pick(SURNAMES, random);
    }

    /**
     * Three independent draws shape the name: a 20% person prefix, a 35% trait and a 65% power
     * suffix. For "Katana" that can give "Sofia Blackroot, the Crimson Katana of Fire", or just
     * "The Katana" when all three draws fail.
     */
    private static String artifactName(String objectType, RandomSource random)
    {
        StringBuilder builder = new StringBuilder();
        if (random.nextFloat() < 0.2F)
            builder.append(randomName(random)).append(", the ");
        else
            builder.append("The ");
        if (random.nextFloat() < 0.35F)
            builder.append(pick(TRAITS, random)).append(' ');
        builder.append(objectType);
        if (random.nextFloat() < 0.65F)
            builder.append(" of ").append(pick(POWERS, random));
        return builder.toString();
    }

    /**
     * The factory decides the Kind, which in turn picks the primary enchantment.
     */
    private static ItemSpec weapon(Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.WEAPON);
    }

    private static ItemSpec armor(Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.ARMOR);
    }

    private static ItemSpec bow(Item item, String... names)
    {
        return new ItemSpec(item, List.of(names), Kind.BOW);
    }

    /**
     * Builds a new list on each call; every spec needs at least one name, because pick draws from
     * it.
     */
    private static List<ItemSpec> artifacts()
    {
        return List.of(
                weapon(Items.DIAMOND_SWORD, "Sword", "Longsword", "Sabre", "Katana"),
                weapon(Items.IRON_SWORD, "Sword", "Khopesh", "Xiphos", "Gladius"),
                weapon(Items.GOLDEN_SWORD, "Sword", "Rapier", "Smallsword"),
                weapon(Items.DIAMOND_AXE, "Axe", "Battle Axe", "Hatchet"),
                weapon(Items.IRON_AXE, "Axe", "Broad Axe", "Parashu"),
                bow(Items.BOW, "Bow"),
                armor(Items.CHAINMAIL_HELMET, "Helmet", "Helm", "Great Helm"),
                armor(Items.IRON_HELMET, "Helmet", "Bascinet", "Armet"),
                armor(Items.GOLDEN_HELMET, "Helmet", "Cavalry Helmet"),
                armor(Items.DIAMOND_HELMET, "Helmet", "Frog-Mouth Helm"),
                armor(Items.CHAINMAIL_CHESTPLATE, "Chainmail", "Armour"),
                armor(Items.IRON_CHESTPLATE, "Armour", "Chestplate"),
                armor(Items.GOLDEN_CHESTPLATE, "Armour", "Chestplate"),
                armor(Items.DIAMOND_CHESTPLATE, "Armour", "Chestplate"),
                armor(Items.CHAINMAIL_LEGGINGS, "Leggings"),
                armor(Items.IRON_LEGGINGS, "Leggings"),
                armor(Items.GOLDEN_LEGGINGS, "Leggings"),
                armor(Items.DIAMOND_LEGGINGS, "Leggings"),
                armor(Items.CHAINMAIL_BOOTS, "Boots", "Shoes"),
                armor(Items.IRON_BOOTS, "Boots", "Shoes"),
                armor(Items.GOLDEN_BOOTS, "Boots", "Shoes"),
                armor(Items.DIAMOND_BOOTS, "Boots", "Shoes")
        );
    }

    /**
     * Uniform choice by index; the list must be non-empty, because its size becomes the exclusive
     * bound passed to nextInt.
     */
    private static <T> T pick(List<T> values, RandomSource random)
    {
        return values.get(random.nextInt(values.size()));
    }

    /**
     * The switch expression has no default, so a new Kind constant will not compile until it gets
     * a case here.
     */
    private static ResourceKey<Enchantment> primaryEnchantment(Kind kind)
    {
        return switch (kind)
        {
            case WEAPON -> Enchantments.SHARPNESS;
            case ARMOR -> Enchantments.PROTECTION;
            case BOW -> Enchantments.POWER;
        };
    }

    private enum Kind
    {
        WEAPON,
        ARMOR,
        BOW
    }

    /**
     * Pairs an item with its candidate display names and the Kind that selects its enchantment.
     */
    private record ItemSpec(Item item, List<String> names, Kind kind)
    {
    }
}

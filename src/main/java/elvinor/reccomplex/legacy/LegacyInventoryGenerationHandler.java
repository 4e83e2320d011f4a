/*
 * Turns a legacy marker item's NBT into stacks, each paired with a slot of the container it fills.
 * generate first works out the marker kind from the item id, checking hidden-id fields before the
 * plain "id" and normalizing the result with normalizeLegacyItemId. It then reads a collection key
 * from itemCollectionKey or the display name, loads that generator from the library, and falls
 * back to the vanilla loot-table adapter when none loads. Multi markers draw a random number of
 * stacks and spread them over free slots, while single and component markers roll once and give at
 * most one stack. Lookup failures are written to the conversion report and yield an empty list.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves a legacy inventory-generation marker item into a list of concrete {@link ItemStack}s to
 * fill into a container's inventory.
 *
 *  - {@code inventory_generation_tag} fills several random free slots in the container.
 *  - {@code inventory_generation_single_tag} rolls one {@code itemChance} and fills at most one slot.
 *  - {@code inventory_generation_component_tag} is handled like the single tag.
 *
 * If no item collection matches the marker's key, the key is tried as a vanilla loot table.
 */
public final class LegacyInventoryGenerationHandler
{
    /**
     * Upper bound on the draws in generateMulti: a marker with itemCountMax 1000 still makes at
     * most 128 draws.
     */
    private static final int MAX_GENERATED_ITEMS_PER_TAG = 128;

    private final LegacyInventoryGeneratorLibrary generatorLibrary;
    private final LegacyItemResolver itemResolver;
    private final LegacyVanillaLootTableAdapter vanillaLootTableAdapter;

    public LegacyInventoryGenerationHandler(LegacyInventoryGeneratorLibrary generatorLibrary,
                                            LegacyItemResolver itemResolver)
    {
        // Builds its own loot-table adapter, so callers with no adapter of their own need only the
        // library and resolver.
        this(generatorLibrary, itemResolver, new LegacyVanillaLootTableAdapter());
    }

    public LegacyInventoryGenerationHandler(LegacyInventoryGeneratorLibrary generatorLibrary,
                                            LegacyItemResolver itemResolver,
                                            LegacyVanillaLootTableAdapter vanillaLootTableAdapter)
    {
        this.generatorLibrary = generatorLibrary;
        this.itemResolver = itemResolver;
        this.vanillaLootTableAdapter = vanillaLootTableAdapter;
    }

    /**
     * Uses the same id lookup and normalization as generate, so this is true exactly when generate
     * would treat the item as a marker.
     */
    public boolean isGenerationMarker(CompoundTag legacyItem)
    {
        return markerType(legacyItemId(legacyItem)).isPresent();
    }

    /**
     * Resolve a marker item's stacks. A missing collection key or an unknown generator is recorded
     * into the report and yields an empty list.
     */
    public List<GeneratedItem> generate(CompoundTag legacyItem, int slotCount, Collection<Integer> occupiedSlots,
                                        ServerLevel level, BlockPos target, RandomSource random,
                                        LegacyConversionReport report)
    {
        // Non-marker items return an empty list without touching the report.
        var markerType = markerType(legacyItemId(legacyItem));
        if (markerType.isEmpty())
            return List.of();

        // Only used as the label for report entries.
        String markerId = legacyItemId(legacyItem).orElse("<unknown>");
        Optional<String> generatorKey = generatorKey(legacyItem);
        if (generatorKey.isEmpty())
        {
            report.recordUnresolvedNbt(markerId, "legacy inventory generation tag is missing an item collection key; skipping generated loot");
            return List.of();
        }

        // When no collection matches, the key is tried as a vanilla loot table, which receives
        // slotCount and occupiedSlots so it can place items itself; the key is reported only if
        // both lookups fail.
        var generator = generatorLibrary.load(generatorKey.get());
        if (generator.isEmpty())
        {
            var vanillaLoot = vanillaLootTableAdapter.generate(generatorKey.get(), slotCount, occupiedSlots, level, target, random);
            if (vanillaLoot.isPresent())
                return vanillaLoot.get();

            report.recordUnresolvedNbt(markerId, "legacy inventory generator '" + generatorKey.get() + "' was not found; skipping generated loot");
            return List.of();
        }

        // COMPONENT shares the single path, and only the multi path receives occupiedSlots and
        // avoids those slots.
        return switch (markerType.get())
        {
            case MULTI -> generateMulti(legacyItem, generator.get(), slotCount, occupiedSlots, random, level.registryAccess(), report);
            case SINGLE, COMPONENT -> generateSingle(legacyItem, generator.get(), slotCount, random, level.registryAccess(), report);
        };
    }

    /**
     * Lookup order: a hidden id on the item root, then a hidden id inside the nested "tag"
     * compound, then the plain "id"; a blank "id" gives empty.
     */
    public Optional<String> legacyItemId(CompoundTag legacyItem)
    {
        Optional<String> hidden = hiddenId(legacyItem);
        if (hidden.isPresent())
            return hidden;

        if (LegacyNbtCompat.contains(legacyItem, "tag", Tag.TAG_COMPOUND))
        {
            hidden = hiddenId(legacyItem.getCompoundOrEmpty("tag"));
            if (hidden.isPresent())
                return hidden;
        }

        String directId = legacyItem.getStringOr("id", "");
        return directId.isBlank() ? Optional.empty() : Optional.of(directId);
    }

    private List<GeneratedItem> generateMulti(CompoundTag marker, LegacyInventoryGenerator generator, int slotCount,
                                              Collection<Integer> occupiedSlots, RandomSource random,
                                              HolderLookup.Provider registries,
                                              LegacyConversionReport report)
    {
        // Marker overrides replace each bound separately: with a generator range of 4..8 and a
        // marker itemCountMax of 2, randomRange(4, 2) swaps to 2..4.
        int count = randomRange(random, markerInt(marker, "itemCountMin").orElse(generator.minItems()), markerInt(marker, "itemCountMax").orElse(generator.maxItems()));
        count = Math.min(count, MAX_GENERATED_ITEMS_PER_TAG);
        List<GeneratedItem> generated = new ArrayList<>();
        // Built once and shrunk by chooseSlot, so every stack gets a distinct free slot until none
        // remain; after that, slots are drawn from the whole range, occupied ones included.
        List<Integer> emptySlots = emptySlots(slotCount, occupiedSlots);

        // count is a number of draws, not a guarantee: empty draws are skipped without a retry, so
        // fewer stacks may come back.
        for (int i = 0; i < count; i++)
        {
            var stack = generator.generateStack(random, itemResolver, registries, report);
            if (stack.isEmpty() || stack.get().isEmpty())
                continue;

            int slot = chooseSlot(slotCount, emptySlots, random);
            generated.add(new GeneratedItem(slot, stack.get()));
        }
        return generated;
    }

    private List<GeneratedItem> generateSingle(CompoundTag marker, LegacyInventoryGenerator generator, int slotCount,
                                               RandomSource random, HolderLookup.Provider registries,
                                               LegacyConversionReport report)
    {
        float chance = markerFloat(marker, "itemChance").orElse(1.0F);
        // nextFloat is in [0, 1), so the default 1.0 always passes, 0.25 passes on a quarter of
        // rolls, and any chance of 0 or below never passes.
        if (random.nextFloat() >= chance)
            return List.of();

        var stack = generator.generateStack(random, itemResolver, registries, report);
        if (stack.isEmpty() || stack.get().isEmpty())
            return List.of();

        // An explicit Slot on the marker wins; otherwise a slot is picked from the whole range
        // without checking occupancy, or -1 when the container has no slots.
        int slot = markerSlot(marker).orElseGet(() -> slotCount > 0 ? random.nextInt(slotCount) : -1);
        return List.of(new GeneratedItem(slot, stack.get()));
    }

    /**
     * The nested "tag" compound is checked first (itemCollectionKey, then display Name), and the
     * root is checked the same way only if neither is found there.
     */
    private Optional<String> generatorKey(CompoundTag legacyItem)
    {
        if (LegacyNbtCompat.contains(legacyItem, "tag", Tag.TAG_COMPOUND))
        {
            CompoundTag tag = legacyItem.getCompoundOrEmpty("tag");
            Optional<String> key = stringTag(tag, "itemCollectionKey").or(() -> displayName(tag));
            if (key.isPresent())
                return key;
        }
        return stringTag(legacyItem, "itemCollectionKey").or(() -> displayName(legacyItem));
    }

    private static Optional<String> displayName(CompoundTag tag)
    {
        if (!LegacyNbtCompat.contains(tag, "display", Tag.TAG_COMPOUND))
            return Optional.empty();
        CompoundTag display = tag.getCompoundOrEmpty("display");
        return stringTag(display, "Name");
    }

    /**
     * Sources are tried in order: RC_HIDDEN_ITEM, itemID, SG_ID_FIX_TAG as a list, then
     * SG_ID_FIX_TAG as a single compound; blank strings count as absent.
     */
    private static Optional<String> hiddenId(CompoundTag tag)
    {
        return stringTag(tag, "RC_HIDDEN_ITEM")
                .or(() -> stringTag(tag, "itemID"))
                .or(() -> hiddenIdFixTagList(tag))
                .or(() ->
                {
                    if (!LegacyNbtCompat.contains(tag, "SG_ID_FIX_TAG", Tag.TAG_COMPOUND))
                        return Optional.empty();
                    CompoundTag fixTag = tag.getCompoundOrEmpty("SG_ID_FIX_TAG");
                    return stringTag(fixTag, "itemID");
                });
    }

    /**
     * Picks the first list entry with a non-blank itemID whose type, if present, is "item" and
     * whose tagDest, if present, is "id"; entries without type or tagDest are accepted.
     */
    private static Optional<String> hiddenIdFixTagList(CompoundTag tag)
    {
        if (!LegacyNbtCompat.contains(tag, "SG_ID_FIX_TAG", Tag.TAG_LIST))
            return Optional.empty();

        ListTag fixTags = tag.getListOrEmpty("SG_ID_FIX_TAG");
        for (int i = 0; i < fixTags.size(); i++)
        {
            CompoundTag fixTag = fixTags.getCompoundOrEmpty(i);
            if (stringTag(fixTag, "itemID").isEmpty())
                continue;
            if (LegacyNbtCompat.contains(fixTag, "type", Tag.TAG_STRING) && !"item".equals(fixTag.getStringOr("type", "")))
                continue;
            if (LegacyNbtCompat.contains(fixTag, "tagDest", Tag.TAG_STRING) && !"id".equals(fixTag.getStringOr("tagDest", "")))
                continue;
            return Optional.of(fixTag.getStringOr("itemID", ""));
        }
        return Optional.empty();
    }

    private static Optional<MarkerType> markerType(Optional<String> legacyItemId)
    {
        if (legacyItemId.isEmpty())
            return Optional.empty();

        // Matching happens after normalization: "reccomplex:InventoryGenerationSingleTag" becomes
        // "reccomplex:inventory_generation_single_tag", while an id with no namespace gains
        // "minecraft:" and never matches.
        return switch (normalizeLegacyItemId(legacyItemId.get()))
        {
            case "reccomplex:inventory_generation_tag" -> Optional.of(MarkerType.MULTI);
            case "reccomplex:inventory_generation_single_tag" -> Optional.of(MarkerType.SINGLE);
            case "reccomplex:inventory_generation_component_tag" -> Optional.of(MarkerType.COMPONENT);
            default -> Optional.empty();
        };
    }

    /**
     * Null or blank input normalizes to "minecraft:"; the namespace ends at the first colon, so
     * any later colons stay in the path.
     */
    static String normalizeLegacyItemId(String id)
    {
        String normalized = id == null ? "" : id.trim();
        if (!normalized.contains(":"))
            normalized = "minecraft:" + normalized;

        String namespace = normalized.substring(0, normalized.indexOf(':')).toLowerCase(Locale.ROOT);
        String path = normalized.substring(normalized.indexOf(':') + 1);
        path = switch (path.toLowerCase(Locale.ROOT))
        {
            case "inventorygenerationtag" -> "inventory_generation_tag";
            case "inventorygenerationsingletag" -> "inventory_generation_single_tag";
            case "inventorygenerationcomponenttag" -> "inventory_generation_component_tag";
            case "bookgenerationtag" -> "book_generation_tag";
            case "artifactgenerationtag" -> "artifact_generation_tag";
            default -> path;
        };
        // The path is lowercased again so that unmapped paths come out lowercase as well.
        return namespace + ":" + path.toLowerCase(Locale.ROOT);
    }

    private static Optional<Integer> markerSlot(CompoundTag marker)
    {
        // Read as a byte and taken as unsigned, so a stored byte of -1 becomes slot 255.
        return LegacyNbtCompat.contains(marker, "Slot", Tag.TAG_ANY_NUMERIC)
                ? Optional.of(Byte.toUnsignedInt(marker.getByteOr("Slot", (byte) 0)))
                : Optional.empty();
    }

    /**
     * The nested "tag" value wins over the root value, and any numeric tag type is accepted.
     */
    private static Optional<Integer> markerInt(CompoundTag marker, String key)
    {
        if (LegacyNbtCompat.contains(marker, "tag", Tag.TAG_COMPOUND))
        {
            CompoundTag tag = marker.getCompoundOrEmpty("tag");
            if (LegacyNbtCompat.contains(tag, key, Tag.TAG_ANY_NUMERIC))
                return Optional.of(tag.getIntOr(key, 0));
        }

        return LegacyNbtCompat.contains(marker, key, Tag.TAG_ANY_NUMERIC)
                ? Optional.of(marker.getIntOr(key, 0))
                : Optional.empty();
    }

    private static Optional<Float> markerFloat(CompoundTag marker, String key)
    {
        if (LegacyNbtCompat.contains(marker, "tag", Tag.TAG_COMPOUND))
        {
            CompoundTag tag = marker.getCompoundOrEmpty("tag");
            if (LegacyNbtCompat.contains(tag, key, Tag.TAG_ANY_NUMERIC))
                return Optional.of(tag.getFloatOr(key, 0.0F));
        }

        return LegacyNbtCompat.contains(marker, key, Tag.TAG_ANY_NUMERIC)
                ? Optional.of(marker.getFloatOr(key, 0.0F))
                : Optional.empty();
    }

    /**
     * Blank strings are treated as missing, so callers can chain fallbacks with or().
     */
    private static Optional<String> stringTag(CompoundTag tag, String key)
    {
        return LegacyNbtCompat.contains(tag, key, Tag.TAG_STRING) && !tag.getStringOr(key, "").isBlank()
                ? Optional.of(tag.getStringOr(key, ""))
                : Optional.empty();
    }

    /**
     * Inclusive at both ends and indifferent to argument order: (8, 4) gives nextInt(5) + 4, that
     * is 4..8.
     */
    private static int randomRange(RandomSource random, int min, int max)
    {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        return low == high ? low : random.nextInt(high - low + 1) + low;
    }

    private static List<Integer> emptySlots(int slotCount, Collection<Integer> occupiedSlots)
    {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < slotCount; slot++)
        {
            if (!occupiedSlots.contains(slot))
                slots.add(slot);
        }
        return slots;
    }

    /**
     * Removing the chosen slot from the list keeps later picks from reusing it.
     */
    private static int chooseSlot(int slotCount, List<Integer> emptySlots, RandomSource random)
    {
        if (!emptySlots.isEmpty())
            return emptySlots.remove(random.nextInt(emptySlots.size()));
        return slotCount > 0 ? random.nextInt(slotCount) : -1;
    }

    private enum MarkerType
    {
        MULTI,
        SINGLE,
        COMPONENT
    }

    /**
     * A generated stack and the container slot it goes into ({@code -1} if the container has no slots).
     */
    public record GeneratedItem(int slot, ItemStack stack) {}
}

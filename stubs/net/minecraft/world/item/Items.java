// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The vanilla items the mod names, plus (without constants) the other common vanilla items and a block item for
 * every vanilla block, so legacy item ids resolve as they would in the game.
 */
public final class Items
{
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)));
    public static final Item GOLDEN_SWORD = register("golden_sword", new Item(new Item.Properties().durability(32)));
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(new Item.Properties().durability(1561)));
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties().durability(250)));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new Item(new Item.Properties().durability(165)));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties().durability(165)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new Item(new Item.Properties().durability(77)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item(new Item.Properties().durability(363)));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new Item(new Item.Properties().durability(240)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item(new Item.Properties().durability(240)));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item(new Item.Properties().durability(112)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item(new Item.Properties().durability(528)));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", new Item(new Item.Properties().durability(225)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item(new Item.Properties().durability(225)));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", new Item(new Item.Properties().durability(105)));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Item(new Item.Properties().durability(495)));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new Item(new Item.Properties().durability(195)));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties().durability(195)));
    public static final Item GOLDEN_BOOTS = register("golden_boots", new Item(new Item.Properties().durability(91)));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item(new Item.Properties().durability(429)));
    private static final List<String> OTHER_ITEMS = List.of(
            "coal", "charcoal", "diamond", "emerald", "lapis_lazuli", "iron_ingot", "gold_ingot", "copper_ingot", "netherite_ingot",
            "netherite_scrap", "raw_iron", "raw_gold", "raw_copper", "iron_nugget", "gold_nugget", "stick", "string", "feather", "gunpowder",
            "leather", "rabbit_hide", "bone", "bone_meal", "flint", "clay_ball", "brick", "nether_brick", "paper", "writable_book", "enchanted_book",
            "slime_ball", "ender_pearl", "ender_eye", "blaze_rod", "blaze_powder", "ghast_tear", "magma_cream", "glowstone_dust", "redstone",
            "quartz", "prismarine_shard", "prismarine_crystals", "nether_star", "name_tag", "lead", "saddle", "iron_horse_armor",
            "golden_horse_armor", "diamond_horse_armor", "leather_horse_armor", "experience_bottle", "glass_bottle", "potion", "splash_potion",
            "lingering_potion", "arrow", "spectral_arrow", "tipped_arrow", "compass", "clock", "map", "filled_map", "bucket", "water_bucket",
            "lava_bucket", "milk_bucket", "minecart", "chest_minecart", "oak_boat", "spruce_boat", "birch_boat", "jungle_boat", "acacia_boat",
            "dark_oak_boat", "music_disc_13", "music_disc_cat", "music_disc_blocks", "music_disc_chirp", "music_disc_far", "music_disc_mall",
            "music_disc_mellohi", "music_disc_stal", "music_disc_strad", "music_disc_ward", "music_disc_11", "music_disc_wait", "apple",
            "golden_apple", "enchanted_golden_apple", "bread", "wheat", "wheat_seeds", "pumpkin_seeds", "melon_seeds", "beetroot_seeds", "beetroot",
            "carrot", "potato", "baked_potato", "poisonous_potato", "golden_carrot", "melon_slice", "glistering_melon_slice", "cookie",
            "pumpkin_pie", "porkchop", "cooked_porkchop", "beef", "cooked_beef", "chicken", "cooked_chicken", "mutton", "cooked_mutton", "rabbit",
            "cooked_rabbit", "cod", "cooked_cod", "salmon", "cooked_salmon", "tropical_fish", "pufferfish", "rotten_flesh", "spider_eye",
            "fermented_spider_eye", "mushroom_stew", "rabbit_stew", "beetroot_soup", "sugar", "egg", "honey_bottle", "sweet_berries", "white_dye",
            "orange_dye", "magenta_dye", "light_blue_dye", "yellow_dye", "lime_dye", "pink_dye", "gray_dye", "light_gray_dye", "cyan_dye",
            "purple_dye", "blue_dye", "brown_dye", "green_dye", "red_dye", "black_dye", "totem_of_undying", "spyglass", "snowball", "fire_charge",
            "firework_rocket", "firework_star", "item_frame", "glow_item_frame", "painting", "armor_stand", "heart_of_the_sea", "nautilus_shell",
            "phantom_membrane", "rabbit_foot", "ink_sac", "glow_ink_sac", "cocoa_beans", "honeycomb", "amethyst_shard", "echo_shard",
            "recovery_compass", "goat_horn", "bundle", "knowledge_book", "debug_stick", "dragon_breath", "chorus_fruit", "popped_chorus_fruit",
            "shulker_shell", "trial_key", "ominous_trial_key", "wind_charge", "breeze_rod", "brush", "carrot_on_a_stick", "crossbow", "diamond_hoe",
            "diamond_pickaxe", "diamond_shovel", "elytra", "fishing_rod", "flint_and_steel", "golden_axe", "golden_hoe", "golden_pickaxe",
            "golden_shovel", "iron_hoe", "iron_pickaxe", "iron_shovel", "leather_boots", "leather_chestplate", "leather_helmet", "leather_leggings",
            "mace", "netherite_axe", "netherite_boots", "netherite_chestplate", "netherite_helmet", "netherite_hoe", "netherite_leggings",
            "netherite_pickaxe", "netherite_shovel", "netherite_sword", "shears", "shield", "stone_axe", "stone_hoe", "stone_pickaxe",
            "stone_shovel", "stone_sword", "trident", "turtle_helmet", "warped_fungus_on_a_stick", "wooden_axe", "wooden_hoe", "wooden_pickaxe",
            "wooden_shovel", "wooden_sword"
    );

    static
    {
        for (String id : OTHER_ITEMS)
        {
            register(id, new Item(properties(id)));
        }
        for (Block block : BuiltInRegistries.BLOCK)
        {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if ("minecraft".equals(id.getNamespace()) && !BuiltInRegistries.ITEM.containsKey(id))
            {
                // Every block item made here stacks to 64. In the game, some stack to 1, such as
                // beds and shulker boxes, and signs and banners stack to 16. Any registered block
                // gets an item here, including ones the game gives no item, such as water or fire.
                BuiltInRegistries.ITEM.register(id, new BlockItem(block, new Item.Properties()));
            }
        }
    }

    private Items()
    {
    }

    private static Item register(String id, Item item)
    {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }

    private static Item.Properties properties(String id)
    {
        return switch (id)
        {
            // The writable book stacks to 16 here, but in the game it stacks to 1.
            case "writable_book", "ender_pearl", "bucket", "egg", "honey_bottle", "snowball", "armor_stand" -> new Item.Properties().stacksTo(16);
            // Name tags stack to 1 here, while the game's stack to 64. Music discs and the
            // spyglass take the default of 64 here but stack to 1 in the game.
            case "enchanted_book", "name_tag", "saddle", "iron_horse_armor", "golden_horse_armor", "diamond_horse_armor", "leather_horse_armor", "potion", "splash_potion", "lingering_potion", "water_bucket", "lava_bucket", "milk_bucket", "minecart", "chest_minecart", "oak_boat", "spruce_boat", "birch_boat", "jungle_boat", "acacia_boat", "dark_oak_boat", "mushroom_stew", "rabbit_stew", "beetroot_soup", "totem_of_undying", "goat_horn", "bundle", "knowledge_book", "debug_stick" -> new Item.Properties().stacksTo(1);
            case "brush", "fishing_rod", "flint_and_steel" -> new Item.Properties().durability(64);
            case "carrot_on_a_stick" -> new Item.Properties().durability(25);
            case "crossbow" -> new Item.Properties().durability(465);
            case "diamond_hoe", "diamond_pickaxe", "diamond_shovel" -> new Item.Properties().durability(1561);
            case "elytra" -> new Item.Properties().durability(432);
            case "golden_axe", "golden_hoe", "golden_pickaxe", "golden_shovel" -> new Item.Properties().durability(32);
            case "iron_hoe", "iron_pickaxe", "iron_shovel", "trident" -> new Item.Properties().durability(250);
            case "leather_boots" -> new Item.Properties().durability(65);
            case "leather_chestplate" -> new Item.Properties().durability(80);
            case "leather_helmet" -> new Item.Properties().durability(55);
            case "leather_leggings" -> new Item.Properties().durability(75);
            case "mace" -> new Item.Properties().durability(500);
            case "netherite_axe", "netherite_hoe", "netherite_pickaxe", "netherite_shovel", "netherite_sword" -> new Item.Properties().durability(2031);
            case "netherite_boots" -> new Item.Properties().durability(481);
            case "netherite_chestplate" -> new Item.Properties().durability(592);
            case "netherite_helmet" -> new Item.Properties().durability(407);
            case "netherite_leggings" -> new Item.Properties().durability(555);
            case "shears" -> new Item.Properties().durability(238);
            case "shield" -> new Item.Properties().durability(336);
            case "stone_axe", "stone_hoe", "stone_pickaxe", "stone_shovel", "stone_sword" -> new Item.Properties().durability(131);
            case "turtle_helmet" -> new Item.Properties().durability(275);
            case "warped_fungus_on_a_stick" -> new Item.Properties().durability(100);
            case "wooden_axe", "wooden_hoe", "wooden_pickaxe", "wooden_shovel", "wooden_sword" -> new Item.Properties().durability(59);
            default -> new Item.Properties();
        };
    }
}

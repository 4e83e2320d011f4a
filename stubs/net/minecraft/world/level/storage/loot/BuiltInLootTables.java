// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * Keys of vanilla loot tables. Registering them fills the stand-in's loot table registry with plain tables drawn
 * from vanilla items (data-driven in the game).
 */
public final class BuiltInLootTables
{
    /**
     * Each table here is a single pool of weighted stacks with fixed count ranges and no
     * conditions or item functions, so items that the game's data-driven tables would enchant or
     * otherwise change come out as plain stacks.
     */
    public static final ResourceKey<LootTable> SPAWN_BONUS_CHEST = register("chests/spawn_bonus_chest", 3, 5, "stick", 10, 1, 12, "oak_planks", 10, 1, 12, "oak_log", 3, 1, 3, "apple", 5, 1, 2, "bread", 3, 1, 2, "stone_pickaxe", 1, 1, 1, "wooden_axe", 3, 1, 1);
    public static final ResourceKey<LootTable> SIMPLE_DUNGEON = register("chests/simple_dungeon", 2, 4, "saddle", 20, 1, 1, "golden_apple", 15, 1, 1, "music_disc_13", 15, 1, 1, "name_tag", 20, 1, 1, "iron_ingot", 10, 1, 4, "bread", 20, 1, 1, "wheat", 20, 1, 4, "bone", 10, 1, 8, "rotten_flesh", 10, 1, 8, "string", 10, 1, 8, "gunpowder", 10, 1, 8, "redstone", 15, 1, 4, "coal", 15, 1, 4);
    public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = register("chests/abandoned_mineshaft", 3, 6, "golden_apple", 20, 1, 1, "name_tag", 30, 1, 1, "iron_pickaxe", 5, 1, 1, "bread", 15, 1, 3, "iron_ingot", 10, 1, 5, "gold_ingot", 5, 1, 3, "redstone", 5, 4, 9, "lapis_lazuli", 5, 4, 9, "diamond", 3, 1, 2, "coal", 10, 3, 8, "rail", 20, 4, 8, "torch", 15, 1, 16);
    public static final ResourceKey<LootTable> DESERT_PYRAMID = register("chests/desert_pyramid", 2, 4, "diamond", 5, 1, 3, "iron_ingot", 15, 1, 5, "gold_ingot", 15, 2, 7, "emerald", 15, 1, 3, "bone", 25, 4, 6, "spider_eye", 25, 1, 3, "rotten_flesh", 25, 3, 7, "saddle", 20, 1, 1, "golden_apple", 20, 1, 1, "enchanted_golden_apple", 2, 1, 1, "book", 20, 1, 1);
    public static final ResourceKey<LootTable> JUNGLE_TEMPLE = register("chests/jungle_temple", 2, 6, "diamond", 3, 1, 3, "iron_ingot", 10, 1, 5, "gold_ingot", 15, 2, 7, "emerald", 2, 1, 3, "bone", 20, 4, 6, "rotten_flesh", 16, 3, 7, "saddle", 3, 1, 1, "book", 1, 1, 1);
    public static final ResourceKey<LootTable> JUNGLE_TEMPLE_DISPENSER = register("chests/jungle_temple_dispenser", 1, 2, "arrow", 30, 2, 7);
    public static final ResourceKey<LootTable> STRONGHOLD_CORRIDOR = register("chests/stronghold_corridor", 2, 3, "ender_pearl", 10, 1, 1, "diamond", 3, 1, 3, "iron_ingot", 10, 1, 5, "gold_ingot", 5, 1, 3, "redstone", 5, 4, 9, "bread", 15, 1, 3, "apple", 15, 1, 3, "iron_pickaxe", 5, 1, 1, "iron_sword", 5, 1, 1, "iron_chestplate", 5, 1, 1, "iron_helmet", 5, 1, 1, "iron_leggings", 5, 1, 1, "iron_boots", 5, 1, 1, "golden_apple", 1, 1, 1, "saddle", 1, 1, 1, "book", 1, 1, 1);
    public static final ResourceKey<LootTable> STRONGHOLD_CROSSING = register("chests/stronghold_crossing", 1, 4, "iron_ingot", 10, 1, 5, "gold_ingot", 5, 1, 3, "redstone", 5, 4, 9, "coal", 10, 3, 8, "bread", 15, 1, 3, "apple", 15, 1, 3, "iron_pickaxe", 1, 1, 1, "book", 1, 1, 1);
    public static final ResourceKey<LootTable> STRONGHOLD_LIBRARY = register("chests/stronghold_library", 2, 10, "book", 20, 1, 3, "paper", 20, 2, 7, "map", 1, 1, 1, "compass", 1, 1, 1, "enchanted_book", 10, 1, 1);
    public static final ResourceKey<LootTable> VILLAGE_WEAPONSMITH = register("chests/village/village_weaponsmith", 3, 8, "diamond", 3, 1, 3, "iron_ingot", 10, 1, 5, "gold_ingot", 5, 1, 3, "bread", 15, 1, 3, "apple", 15, 1, 3, "iron_pickaxe", 5, 1, 1, "iron_sword", 5, 1, 1, "iron_chestplate", 5, 1, 1, "iron_helmet", 5, 1, 1, "iron_leggings", 5, 1, 1, "iron_boots", 5, 1, 1, "obsidian", 5, 3, 7, "oak_sapling", 5, 3, 7, "saddle", 3, 1, 1);

    private BuiltInLootTables()
    {
    }

    /** Entries come in fours: item id, weight, minimum count, maximum count; ids that are not items are left out. */
    private static ResourceKey<LootTable> register(String path, int minRolls, int maxRolls, Object... entries)
    {
        List<LootTable.Entry> list = new ArrayList<>();
        for (int i = 0; i + 3 < entries.length; i += 4)
        {
            Identifier itemId = Identifier.withDefaultNamespace((String) entries[i]);
            if (BuiltInRegistries.ITEM.containsKey(itemId))
            {
                Item item = BuiltInRegistries.ITEM.getValue(itemId);
                list.add(new LootTable.Entry(item, (Integer) entries[i + 1], (Integer) entries[i + 2], (Integer) entries[i + 3]));
            }
        }
        Identifier id = Identifier.withDefaultNamespace(path);
        BuiltInRegistries.LOOT_TABLE.register(id, new LootTable(minRolls, maxRolls, list));
        return ResourceKey.create(Registries.LOOT_TABLE, id);
    }
}

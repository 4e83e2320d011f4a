/*
 * Fills the free slots of a container from a vanilla loot table named by an old-style key. The key
 * is normalized and matched against the loot table ids the server has registered, and
 * RENAMED_TABLES is tried when the direct id is absent. The table is rolled into a scratch
 * container sized to the free slots, and each non-empty stack is mapped back to its real slot
 * index. Optional.empty means no table was resolved; an empty list means a table was found but
 * nothing was placed.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class LegacyVanillaLootTableAdapter {
    /**
     * Keys are matched in full normalized form with a namespace. For example, "dungeonChest"
     * normalizes to "minecraft:dungeonchest" and maps to the simple_dungeon chest table.
     */
    private static final Map<String, String> RENAMED_TABLES = Map.ofEntries(
            Map.entry("minecraft:bonuschest", "minecraft:chests/spawn_bonus_chest"),
            Map.entry("minecraft:dungeonchest", "minecraft:chests/simple_dungeon"),
            Map.entry("minecraft:mineshaftcorridor", "minecraft:chests/abandoned_mineshaft"),
            Map.entry("minecraft:pyramiddesertchest", "minecraft:chests/desert_pyramid"),
            Map.entry("minecraft:pyramidjunglechest", "minecraft:chests/jungle_temple"),
            Map.entry("minecraft:pyramidjungledispenser", "minecraft:chests/jungle_temple_dispenser"),
            Map.entry("minecraft:strongholdcorridor", "minecraft:chests/stronghold_corridor"),
            Map.entry("minecraft:strongholdcrossing", "minecraft:chests/stronghold_crossing"),
            Map.entry("minecraft:strongholdlibrary", "minecraft:chests/stronghold_library"),
            Map.entry("minecraft:villageblacksmith", "minecraft:chests/village/village_weaponsmith"),
            Map.entry("minecraft:chests/village_blacksmith", "minecraft:chests/village/village_weaponsmith")
    );

    public Optional<List<LegacyInventoryGenerationHandler.GeneratedItem>> generate(
            String legacyKey,
            int slotCount,
            Collection<Integer> occupiedSlots,
            ServerLevel level,
            BlockPos target,
            RandomSource random
    ) {
        // Lists the ids currently in the loot table registry; if that registry is absent the list
        // is empty and every key goes unresolved.
        Collection<Identifier> availableTables = level.getServer().reloadableRegistries()
                .lookup()
                .lookup(Registries.LOOT_TABLE)
                .map(registry -> registry.listElementIds().map(ResourceKey::identifier).toList())
                .orElse(List.of());
        Optional<Identifier> tableId = resolveTableId(legacyKey, availableTables);
        if (tableId.isEmpty()) {
            return Optional.empty();
        }

        // For example, slotCount 5 with occupied slots {1, 3} gives [0, 2, 4]; with no free slot
        // the table is never rolled.
        List<Integer> emptySlots = emptySlots(slotCount, occupiedSlots);
        if (emptySlots.isEmpty()) {
            return Optional.of(List.of());
        }

        LootTable table = level.getServer().reloadableRegistries()
                .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, tableId.get()));
        if (table == null || table == LootTable.EMPTY) {
            return Optional.of(List.of());
        }

        // Index i of the scratch container stands for slot emptySlots.get(i), so items never land
        // on occupied slots. For example, with [0, 2, 4], an item at index 1 goes to slot 2.
        SimpleContainer generatedContainer = new SimpleContainer(emptySlots.size());
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(target))
                .create(LootContextParamSets.CHEST);
        // The seed is drawn from the caller's random source, so results follow that source.
        table.fill(generatedContainer, params, random.nextLong());

        List<LegacyInventoryGenerationHandler.GeneratedItem> generated = new ArrayList<>();
        for (int i = 0; i < generatedContainer.getContainerSize(); i++) {
            ItemStack stack = generatedContainer.getItem(i);
            if (!stack.isEmpty()) {
                generated.add(new LegacyInventoryGenerationHandler.GeneratedItem(emptySlots.get(i), stack.copy()));
            }
        }
        return Optional.of(generated);
    }

    /**
     * The direct id wins if it is registered. Otherwise the rename is tried, and it must also be
     * registered. With no rename, getOrDefault returns the same id, which fails the check again
     * and gives empty.
     */
    static Optional<Identifier> resolveTableId(String legacyKey, Collection<Identifier> availableTables) {
        Optional<Identifier> direct = parseTableId(legacyKey);
        if (direct.isEmpty()) {
            return Optional.empty();
        }
        if (availableTables.contains(direct.get())) {
            return direct;
        }

        Identifier renamed = Identifier.tryParse(RENAMED_TABLES.getOrDefault(direct.get().toString(), direct.get().toString()));
        return renamed != null && availableTables.contains(renamed) ? Optional.of(renamed) : Optional.empty();
    }

    private static Optional<Identifier> parseTableId(String legacyKey) {
        // The key is trimmed and lower-cased, and a bare name gets the minecraft namespace.
        // tryParse returns null for an invalid id, which becomes empty.
        String normalized = legacyKey == null ? "" : legacyKey.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        Identifier location = Identifier.tryParse(normalized);
        return Optional.ofNullable(location);
    }

    /**
     * Occupied entries at or above slotCount have no effect, and a slotCount of zero or less
     * yields an empty list.
     */
    private static List<Integer> emptySlots(int slotCount, Collection<Integer> occupiedSlots) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < slotCount; slot++) {
            if (!occupiedSlots.contains(slot)) {
                slots.add(slot);
            }
        }
        return slots;
    }

}

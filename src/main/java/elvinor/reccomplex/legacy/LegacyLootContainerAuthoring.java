/*
 * Marks containers in the world to be filled either by an RC inventory generator or by a vanilla
 * loot table. An RC marker is a special item placed in a free slot, with the generator id stored
 * in custom data under "itemCollectionKey". A vanilla assignment writes LootTable and
 * LootTableSeed into the block entity's NBT. Block entity state is changed by saving it to a
 * CompoundTag, editing the tag and loading it back through LegacyNbtCompat. Every change first
 * records an undo snapshot when a player id is given, then marks the block changed and sends a
 * block update. TARGETS keeps each player's selected container position between calls.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.item.RCItems;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Assigns, shows and clears RC inventory generation markers and vanilla {@code LootTable} tags on containers.
 */
public final class LegacyLootContainerAuthoring {
    /**
     * Keyed by player UUID; stored positions are immutable copies.
     */
    private static final ConcurrentMap<UUID, BlockPos> TARGETS = new ConcurrentHashMap<>();

    private LegacyLootContainerAuthoring() {
    }

    /**
     * The first call stores the player's current position, and later calls return that stored
     * target even after the player has moved.
     */
    public static BlockPos targetOrDefault(ServerPlayer player) {
        return TARGETS.computeIfAbsent(player.getUUID(), ignored -> player.blockPosition());
    }

    /**
     * Null arguments are ignored. The position is copied with immutable() so that changes to a
     * mutable position passed in cannot move the stored target.
     */
    public static void setTarget(UUID playerId, BlockPos pos) {
        if (playerId != null && pos != null) {
            TARGETS.put(playerId, pos.immutable());
        }
    }

    /**
     * A vanilla LootTable tag takes precedence over RC markers; otherwise the first marker slot
     * found is reported. The seed is left empty when the tag has none. containerPresent is false
     * only when there is no container block entity at pos.
     */
    public static Summary summary(ServerLevel level, BlockPos pos) {
        Optional<ContainerContext> context = container(level, pos);
        if (context.isEmpty()) {
            return new Summary(pos, "No container at " + pos.toShortString() + ".", false, "", "", "", "");
        }

        CompoundTag tag = saveBlockEntity(level, context.get().blockEntity());
        if (tag.contains("LootTable")) {
            return new Summary(pos, "Vanilla loot: " + tag.getStringOr("LootTable", ""), true, "", "", tag.getStringOr("LootTable", ""), tag.contains("LootTableSeed") ? Long.toString(tag.getLongOr("LootTableSeed", 0L)) : "");
        }
        for (int i = 0; i < context.get().container().getContainerSize(); i++) {
            ItemStack stack = context.get().container().getItem(i);
            Optional<MarkerMode> mode = markerMode(stack);
            if (mode.isPresent()) {
                String key = generatorKey(stack).orElse("");
                return new Summary(pos, "RC loot marker: " + (key.isBlank() ? "(no key)" : key) + " [" + mode.get().id() + "]", true, key, mode.get().id(), "", "");
            }
        }
        return new Summary(pos, "Container has no RC or vanilla loot marker.", true, "", "", "", "");
    }

    /**
     * Fails only when there is no container; a container without any loot setup still counts as
     * success.
     */
    public static Result show(ServerLevel level, BlockPos pos) {
        Summary summary = summary(level, pos);
        return summary.containerPresent() ? Result.ok(summary.description()) : Result.fail(summary.description());
    }

    /**
     * Steps run in order: validate the id, ask generatorExists, find the container, check for
     * room, take the snapshot, then clear the loot table and old markers and place the new marker.
     * The id is trimmed but not normalized further.
     */
    public static Result setRcig(ServerLevel level, UUID playerId, BlockPos pos, String generatorId, MarkerMode mode, Predicate<String> generatorExists) {
        if (generatorId == null || generatorId.isBlank()) {
            return Result.fail("Inventory generator id must not be blank.");
        }
        String normalized = generatorId.trim();
        if (!generatorExists.test(normalized)) {
            return Result.fail("No RC inventory generator matched '" + normalized + "'.");
        }
        Optional<ContainerContext> context = container(level, pos);
        if (context.isEmpty()) {
            return Result.fail("No container at " + pos.toShortString() + ".");
        }
        // The slot check runs with the loot table cleared, so reading slots does not roll the vanilla
        // loot, and the original state is reloaded before the snapshot.
        CompoundTag original = saveBlockEntity(level, context.get().blockEntity());
        clearLootTable(level, context.get().blockEntity());
        // A slot held by an old marker counts as room, because that marker is removed before the
        // new one is placed. For example, a full chest whose only marker sits in slot 4 passes
        // this check.
        boolean full = firstEmptySlot(context.get().container()) < 0 && !hasMarkerStack(context.get().container());
        // Restores the original state so that a failed check leaves the container untouched.
        loadBlockEntity(level, context.get().blockEntity(), original);
        if (full) {
            return Result.fail("Container has no empty slot for an RC loot marker.");
        }

        // Taken before any of the changes below, so an undo restores the container as it was.
        snapshot(level, playerId, pos, "Set RC loot marker");
        clearLootTable(level, context.get().blockEntity());
        removeMarkerStacks(context.get().container());
        // Looked up again on the state after clearing, since removing old markers may have freed a
        // slot.
        int slot = firstEmptySlot(context.get().container());
        if (slot < 0) {
            return Result.fail("Container has no empty slot for an RC loot marker.");
        }
        context.get().container().setItem(slot, markerStack(mode, normalized));
        changed(level, pos, context.get().blockEntity());
        return Result.ok("Assigned RC inventory generator '" + normalized + "' to container at " + pos.toShortString() + ".");
    }

    /**
     * An absent seed also removes any seed that was there before. The table id only has to parse
     * as a namespaced identifier; whether the table exists is not checked.
     */
    public static Result setVanilla(ServerLevel level, UUID playerId, BlockPos pos, String tableId, OptionalLong seed) {
        if (Identifier.tryParse(tableId == null ? "" : tableId.trim()) == null) {
            return Result.fail("Vanilla loot table id must be a valid namespaced id.");
        }
        Optional<ContainerContext> context = container(level, pos);
        if (context.isEmpty()) {
            return Result.fail("No container at " + pos.toShortString() + ".");
        }

        snapshot(level, playerId, pos, "Set vanilla loot table");
        removeMarkerStacks(context.get().container());
        // All current contents are thrown away, not only the markers, so the vanilla table fills
        // an empty container.
        context.get().container().clearContent();
        CompoundTag tag = saveBlockEntity(level, context.get().blockEntity());
        // Without this, loading the tag would bring back the old item list that was saved before
        // clearContent.
        tag.remove("Items");
        tag.putString("LootTable", tableId.trim());
        if (seed.isPresent()) {
            tag.putLong("LootTableSeed", seed.getAsLong());
        } else {
            tag.remove("LootTableSeed");
        }
        loadBlockEntity(level, context.get().blockEntity(), tag);
        changed(level, pos, context.get().blockEntity());
        return Result.ok("Assigned vanilla loot table '" + tableId.trim() + "' to container at " + pos.toShortString() + ".");
    }

    /**
     * Removes the loot table tag and RC markers but leaves all other items in place.
     */
    public static Result clear(ServerLevel level, UUID playerId, BlockPos pos) {
        Optional<ContainerContext> context = container(level, pos);
        if (context.isEmpty()) {
            return Result.fail("No container at " + pos.toShortString() + ".");
        }

        snapshot(level, playerId, pos, "Clear container loot");
        clearLootTable(level, context.get().blockEntity());
        removeMarkerStacks(context.get().container());
        changed(level, pos, context.get().blockEntity());
        return Result.ok("Cleared RC/vanilla loot assignment at " + pos.toShortString() + ".");
    }

    /**
     * Nothing is looked up when pos is null or not loaded. Block entities that do not implement
     * Container give an empty result.
     */
    private static Optional<ContainerContext> container(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) {
            return Optional.empty();
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof Container container) {
            return Optional.of(new ContainerContext(blockEntity, container));
        }
        return Optional.empty();
    }

    /**
     * Without a player id, no undo entry is recorded.
     */
    private static void snapshot(ServerLevel level, UUID playerId, BlockPos pos, String label) {
        if (playerId != null) {
            LegacyUndoManager.INSTANCE.push(playerId, LegacyUndoManager.INSTANCE.snapshotBlock(level, pos, label));
        }
    }

    /**
     * Round-trips through NBT because the loot table is only reachable as tag data here.
     */
    private static void clearLootTable(ServerLevel level, BlockEntity blockEntity) {
        CompoundTag tag = saveBlockEntity(level, blockEntity);
        tag.remove("LootTable");
        tag.remove("LootTableSeed");
        loadBlockEntity(level, blockEntity, tag);
    }

    /**
     * setChanged marks the block entity to be saved. The update uses the same block state as both
     * old and new value, so only the block entity data is resent to clients.
     */
    private static void changed(ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        blockEntity.setChanged();
        level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
    }

    private static ItemStack markerStack(MarkerMode mode, String generatorId) {
        ItemStack stack = new ItemStack(mode.item());
        // Stores the generator id that summary reads back through generatorKey.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("itemCollectionKey", generatorId));
        return stack;
    }

    private static void removeMarkerStacks(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (markerMode(container.getItem(i)).isPresent()) {
                container.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    private static boolean hasMarkerStack(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (markerMode(container.getItem(i)).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when every slot is occupied.
     */
    private static int firstEmptySlot(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns empty when the key is missing; a present key that is not a string reads as "".
     */
    private static Optional<String> generatorKey(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        if (!data.contains("itemCollectionKey")) {
            return Optional.empty();
        }
        return Optional.of(data.copyTag().getStringOr("itemCollectionKey", ""));
    }

    /**
     * Recognises markers by registry id after normalizeLegacyItemId, not by comparing item
     * instances, so any stack whose normalized id matches counts.
     */
    private static Optional<MarkerMode> markerMode(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) {
            return Optional.empty();
        }
        return MarkerMode.fromId(key.toString());
    }

    /**
     * Saves with full metadata, including the block entity's id and position, so the tag can be
     * loaded back whole.
     */
    private static CompoundTag saveBlockEntity(ServerLevel level, BlockEntity blockEntity) {
        return blockEntity.saveWithFullMetadata(level.registryAccess());
    }

    private static void loadBlockEntity(ServerLevel level, BlockEntity blockEntity, CompoundTag tag) {
        LegacyNbtCompat.loadWithComponents(blockEntity, tag, level.registryAccess());
    }

    /**
     * Each mode has a text id used in commands and summaries, and its own marker item.
     */
    public enum MarkerMode {
        MULTI("multi"),
        SINGLE("single"),
        COMPONENT("component");

        private final String id;

        MarkerMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public Item item() {
            return switch (this) {
                case MULTI -> RCItems.INVENTORY_GENERATION_TAG.get();
                case SINGLE -> RCItems.INVENTORY_GENERATION_SINGLE_TAG.get();
                case COMPONENT -> RCItems.INVENTORY_GENERATION_COMPONENT_TAG.get();
            };
        }

        /**
         * Matching ignores case. Null or blank input means MULTI, and any other unknown word
         * throws IllegalArgumentException.
         */
        public static MarkerMode parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase();
            return switch (normalized) {
                case "", "multi" -> MULTI;
                case "single" -> SINGLE;
                case "component" -> COMPONENT;
                default -> throw new IllegalArgumentException("Unknown RC inventory marker mode: " + value);
            };
        }

        /**
         * Maps a normalized registry id to its mode; any other item gives an empty result.
         */
        private static Optional<MarkerMode> fromId(String itemId) {
            return switch (LegacyInventoryGenerationHandler.normalizeLegacyItemId(itemId)) {
                case "reccomplex:inventory_generation_tag" -> Optional.of(MULTI);
                case "reccomplex:inventory_generation_single_tag" -> Optional.of(SINGLE);
                case "reccomplex:inventory_generation_component_tag" -> Optional.of(COMPONENT);
                default -> Optional.empty();
            };
        }
    }

    public record Summary(BlockPos target, String description, boolean containerPresent, String rcigKey, String rcigMode,
                          String vanillaTable, String vanillaSeed) {
        /**
         * Null text fields become "" and a null target becomes BlockPos.ZERO, so callers never
         * have to check for null.
         */
        public Summary {
            target = target == null ? BlockPos.ZERO : target.immutable();
            description = description == null ? "" : description;
            rcigKey = rcigKey == null ? "" : rcigKey;
            rcigMode = rcigMode == null ? "" : rcigMode;
            vanillaTable = vanillaTable == null ? "" : vanillaTable;
            vanillaSeed = vanillaSeed == null ? "" : vanillaSeed;
        }
    }

    public record Result(boolean success, String message) {
        public static Result ok(String message) {
            return new Result(true, message);
        }

        public static Result fail(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Holds the same object twice, once typed as a block entity for NBT and updates and once as a
     * container for slot access.
     */
    private record ContainerContext(BlockEntity blockEntity, Container container) {
    }
}

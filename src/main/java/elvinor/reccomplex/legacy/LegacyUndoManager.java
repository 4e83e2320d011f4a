/*
 * Keeps a per-player undo history of world edits and puts the newest one back on request. Entries
 * come either from snapshotting a box or a single block up front, or from wrapping a placement
 * target in CaptureTarget, which records a position's prior state and block entity data before the
 * first change there and notes the entities it spawns. push stores entries newest first and keeps
 * at most MAX_HISTORY of them. restoreLatest checks the dimension and chunk loading, writes block
 * states back, then block entity data, discards the recorded entities and pops the entry. A
 * player's history is dropped when they log out.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "reccomplex")
public final class LegacyUndoManager {
    /**
     * Shared instance; the logout handler clears history through it, so entries pushed to another
     * instance would not be cleared on logout.
     */
    public static final LegacyUndoManager INSTANCE = new LegacyUndoManager();
    public static final int MAX_HISTORY = 10;

    /**
     * The head of each deque is the newest entry. ArrayDeque is not thread-safe, so every method
     * that touches a deque is synchronized on this instance. restoreLatest removes a deque once it
     * is empty.
     */
    private final Map<UUID, Deque<Entry>> history = new ConcurrentHashMap<>();

    /**
     * A null player, a null entry or an entry with no blocks and no entities is ignored. For
     * example, an eleventh push adds the entry at the head and drops the oldest one from the tail.
     */
    public synchronized void push(UUID playerId, Entry entry) {
        if (playerId == null || entry == null || entry.isEmpty()) {
            return;
        }

        Deque<Entry> stack = history.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        stack.addFirst(entry);
        while (stack.size() > MAX_HISTORY) {
            stack.removeLast();
        }
    }

    /**
     * Returns the newest entry without removing it, so callers can show what an undo would do.
     */
    public synchronized Optional<Entry> peek(UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.peekFirst());
    }

    public synchronized int size(UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        return stack == null ? 0 : stack.size();
    }

    public synchronized void clear(UUID playerId) {
        history.remove(playerId);
    }

    /**
     * Only the newest entry is tried. On a dimension mismatch or an unloaded chunk it returns a
     * status, writes nothing and leaves the entry on the stack so it can be retried later.
     */
    public synchronized RestoreResult restoreLatest(ServerLevel level, UUID playerId) {
        Deque<Entry> stack = history.get(playerId);
        if (stack == null || stack.isEmpty()) {
            return RestoreResult.empty();
        }

        Entry entry = stack.peekFirst();
        // Compared as the string form of the dimension id, the same form the snapshot methods and
        // CaptureTarget.entry(label) store.
        String currentDimension = level.dimension().identifier().toString();
        if (!entry.dimension().equals(currentDimension)) {
            return RestoreResult.dimensionMismatch(entry, currentDimension);
        }

        // Every chunk is checked before any write so a restore is never left half applied.
        Optional<BlockPos> unloaded = firstUnloadedPosition(level, entry.blocks());
        if (unloaded.isPresent()) {
            return RestoreResult.unloaded(entry, unloaded.get());
        }

        int blocksRestored = 0;
        for (BlockSnapshot snapshot : entry.blocks()) {
            BlockState previous = level.getBlockState(snapshot.pos());
            // UPDATE_ALL notifies neighbours and clients. Only writes that report a change are
            // counted, so positions already in the snapshot state do not add to blocksRestored.
            if (level.setBlock(snapshot.pos(), snapshot.state(), Block.UPDATE_ALL)) {
                level.sendBlockUpdated(snapshot.pos(), previous, snapshot.state(), Block.UPDATE_ALL);
                blocksRestored++;
            }
        }

        // Block entity data is loaded in a second pass, after all states are written, so the block
        // entity created by the restored state exists when its data is loaded.
        for (BlockSnapshot snapshot : entry.blocks()) {
            restoreBlockEntity(level, snapshot);
        }

        int entitiesRemoved = 0;
        int entitiesMissing = 0;
        // Entities that getEntity no longer finds are counted as missing rather than stopping the
        // restore.
        for (UUID entityId : entry.spawnedEntities()) {
            Entity entity = level.getEntity(entityId);
            if (entity == null) {
                entitiesMissing++;
                continue;
            }
            entity.discard();
            entitiesRemoved++;
        }

        // The entry is popped only after a full restore. The empty deque is then removed so size
        // reports 0 and the map does not keep dead keys.
        stack.removeFirst();
        if (stack.isEmpty()) {
            history.remove(playerId);
        }

        return RestoreResult.restored(entry, blocksRestored, entitiesRemoved, entitiesMissing);
    }

    /**
     * Snapshots every position in the inclusive box between lower and upper; for example, a 3 by 3
     * by 3 box yields 27 snapshots. The iterator can hand back one mutable position, so each key
     * is made immutable before it is stored.
     */
    public Entry snapshotSelection(ServerLevel level, LegacySelection selection, String label) {
        Map<BlockPos, BlockSnapshot> snapshots = new LinkedHashMap<>();
        for (BlockPos pos : BlockPos.betweenClosed(selection.lower(), selection.upper())) {
            snapshots.put(pos.immutable(), capture(level, pos));
        }

        return new Entry(label, level.dimension().identifier().toString(), List.copyOf(snapshots.values()), Set.of());
    }

    public Entry snapshotBlock(ServerLevel level, BlockPos pos, String label) {
        return new Entry(label, level.dimension().identifier().toString(), List.of(capture(level, pos)), Set.of());
    }

    public CaptureTarget captureTarget(ServerLevel level) {
        return new CaptureTarget(LegacyPlacementTarget.server(level));
    }

    public CaptureTarget captureTarget(LegacyPlacementTarget target) {
        return new CaptureTarget(target);
    }

    /**
     * Maps each position to its chunk with floorDiv by 16, so negative coordinates round down (x =
     * -1 falls in chunk -1, not 0). Each chunk is queried once. getChunkNow returns null for a
     * chunk that is not loaded, and the first position found in such a chunk is returned.
     */
    static Optional<BlockPos> firstUnloadedPosition(ServerLevel level, Collection<BlockSnapshot> snapshots) {
        Set<Long> visitedChunks = new LinkedHashSet<>();
        for (BlockSnapshot snapshot : snapshots) {
            int chunkX = Math.floorDiv(snapshot.pos().getX(), 16);
            int chunkZ = Math.floorDiv(snapshot.pos().getZ(), 16);
            // Chunk x goes in the high 32 bits and chunk z in the low 32. Masking z stops sign
            // extension: without it, chunkZ = -1 would set all 64 bits and wipe out x.
            long chunkKey = ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
            if (visitedChunks.add(chunkKey) && level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                return Optional.of(snapshot.pos());
            }
        }
        return Optional.empty();
    }

    /**
     * A block without a block entity gets an empty tag, which restoreBlockEntity later reads as a
     * request to remove any block entity present.
     */
    private static BlockSnapshot capture(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        CompoundTag blockEntityTag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
        return new BlockSnapshot(pos.immutable(), state, Optional.ofNullable(blockEntityTag));
    }

    /**
     * Handles three cases. If the snapshot has data and a block entity now exists, that data is
     * loaded. If the snapshot has data but no block entity exists, nothing is done. If the
     * snapshot has none but one exists, it is discarded through LegacyBlockEntityCleaner.
     */
    private static void restoreBlockEntity(ServerLevel level, BlockSnapshot snapshot) {
        BlockEntity blockEntity = level.getBlockEntity(snapshot.pos());
        if (snapshot.blockEntityTag().isPresent()) {
            if (blockEntity == null) {
                return;
            }

            // The copy keeps the stored snapshot unchanged, and x, y and z are overwritten so the
            // loaded data matches the position it is restored to.
            CompoundTag tag = snapshot.blockEntityTag().get().copy();
            tag.putInt("x", snapshot.pos().getX());
            tag.putInt("y", snapshot.pos().getY());
            tag.putInt("z", snapshot.pos().getZ());
            LegacyNbtCompat.loadWithComponents(blockEntity, tag, level.registryAccess());
            blockEntity.setChanged();
            level.sendBlockUpdated(snapshot.pos(), snapshot.state(), snapshot.state(), Block.UPDATE_ALL);
            return;
        }

        if (blockEntity != null) {
            LegacyBlockEntityCleaner.discard(level, snapshot.pos());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players have history here, so other player entities are skipped.
        if (event.getEntity() instanceof ServerPlayer player) {
            INSTANCE.clear(player.getUUID());
        }
    }

    /**
     * The compact constructor normalizes input. A blank label becomes "RC operation". A null
     * dimension becomes "", which never equals a dimension id, so restoreLatest reports a mismatch
     * for it. Collections are copied into unmodifiable ones.
     */
    public record Entry(String label, String dimension, List<BlockSnapshot> blocks, Set<UUID> spawnedEntities) {
        public Entry {
            label = label == null || label.isBlank() ? "RC operation" : label;
            dimension = dimension == null ? "" : dimension;
            blocks = blocks == null ? List.of() : List.copyOf(blocks);
            spawnedEntities = spawnedEntities == null ? Set.of() : Set.copyOf(spawnedEntities);
        }

        public boolean isEmpty() {
            return blocks.isEmpty() && spawnedEntities.isEmpty();
        }
    }

    /**
     * A null position becomes BlockPos.ZERO. The tag is copied so later changes to the caller's
     * tag do not alter the snapshot.
     */
    public record BlockSnapshot(BlockPos pos, BlockState state, Optional<CompoundTag> blockEntityTag) {
        public BlockSnapshot {
            pos = pos == null ? BlockPos.ZERO : pos.immutable();
            blockEntityTag = blockEntityTag == null ? Optional.empty() : blockEntityTag.map(CompoundTag::copy);
        }
    }

    /**
     * Only the fields that fit the status are set: currentDimension for DIMENSION_MISMATCH,
     * firstUnloaded for CHUNK_UNLOADED and the counts for RESTORED. The entry is null for EMPTY.
     */
    public record RestoreResult(Status status, Entry entry, String currentDimension, Optional<BlockPos> firstUnloaded,
                                int blocksRestored, int entitiesRemoved, int entitiesMissing) {
        static RestoreResult empty() {
            return new RestoreResult(Status.EMPTY, null, "", Optional.empty(), 0, 0, 0);
        }

        static RestoreResult dimensionMismatch(Entry entry, String currentDimension) {
            return new RestoreResult(Status.DIMENSION_MISMATCH, entry, currentDimension, Optional.empty(), 0, 0, 0);
        }

        static RestoreResult unloaded(Entry entry, BlockPos pos) {
            return new RestoreResult(Status.CHUNK_UNLOADED, entry, "", Optional.of(pos), 0, 0, 0);
        }

        static RestoreResult restored(Entry entry, int blocksRestored, int entitiesRemoved, int entitiesMissing) {
            return new RestoreResult(Status.RESTORED, entry, "", Optional.empty(), blocksRestored, entitiesRemoved, entitiesMissing);
        }
    }

    public enum Status {
        EMPTY,
        DIMENSION_MISMATCH,
        CHUNK_UNLOADED,
        RESTORED
    }

    /**
     * Wraps another target and passes every call through to it. Before each write, it records what
     * the position held the first time it was touched. The LinkedHashMap keeps first-touch order,
     * and only the first snapshot per position is kept, so a position written many times is
     * restored to its original state.
     */
    public static final class CaptureTarget implements LegacyPlacementTarget {
        private final LegacyPlacementTarget delegate;
        private final Map<BlockPos, BlockSnapshot> snapshots = new LinkedHashMap<>();
        private final Set<UUID> spawnedEntities = new LinkedHashSet<>();

        private CaptureTarget(LegacyPlacementTarget delegate) {
            this.delegate = delegate;
        }

        public Entry entry(String label) {
            return entry(label, dimension().identifier().toString());
        }

        public Entry entry(String label, String dimension) {
            // Copies the captured data, so the entry is unaffected by later writes and this can be
            // called more than once.
            return new Entry(label, dimension, List.copyOf(snapshots.values()), Set.copyOf(spawnedEntities));
        }

        public int capturedBlockCount() {
            return snapshots.size();
        }

        public int spawnedEntityCount() {
            return spawnedEntities.size();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return delegate.getBlockState(pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state) {
            // Capture must happen before delegating, or the snapshot would hold the new state
            // instead of the old one.
            capture(pos);
            return delegate.setBlock(pos, state);
        }

        @Override
        public ModernSchematicPlacementResult placeModernSchematicBlock(BlockPos pos, String legacyBlockId, BlockState state, CompoundTag blockEntityNbt, LegacyConversionReport report) {
            capture(pos);
            return delegate.placeModernSchematicBlock(pos, legacyBlockId, state, blockEntityNbt, report);
        }

        @Override
        public boolean supportsDirectCreateSchematicPlacement() {
            return delegate.supportsDirectCreateSchematicPlacement();
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return delegate.getBlockEntity(pos);
        }

        @Override
        public void discardBlockEntity(BlockPos pos) {
            capture(pos);
            delegate.discardBlockEntity(pos);
        }

        @Override
        public boolean addFreshEntity(Entity entity) {
            // Only entities the delegate actually added are recorded for removal on undo.
            boolean added = delegate.addFreshEntity(entity);
            if (added) {
                spawnedEntities.add(entity.getUUID());
            }
            return added;
        }

        @Override
        public ServerLevel level() {
            return delegate.level();
        }

        @Override
        public ResourceKey<Level> dimension() {
            return delegate.dimension();
        }

        @Override
        public int getSeaLevel() {
            return delegate.getSeaLevel();
        }

        @Override
        public RandomSource random() {
            return delegate.random();
        }

        @Override
        public void markBlockUpdated(BlockPos pos) {
            delegate.markBlockUpdated(pos);
        }

        @Override
        public BlockPos worldPosition(BlockPos pos) {
            return delegate.worldPosition(pos);
        }

        @Override
        public boolean allowsWrite(BlockPos pos) {
            return delegate.allowsWrite(pos);
        }

        /**
         * The first capture for a position wins, and later calls return early so the original
         * state is not overwritten.
         */
        private void capture(BlockPos pos) {
            BlockPos immutable = pos.immutable();
            if (snapshots.containsKey(immutable)) {
                return;
            }

            BlockState state = delegate.getBlockState(pos);
            BlockEntity blockEntity = delegate.getBlockEntity(pos);
            CompoundTag tag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(delegate.registryAccess());
            snapshots.put(immutable, new BlockSnapshot(immutable, state, Optional.ofNullable(tag)));
        }
    }
}

/*
 * Provides one block-writing surface for placing legacy structure data into a live server level, a
 * worldgen level, or one chunk column of another target. Callers read states, test faces, place
 * blocks, block entities and entities only through this interface. Most default methods route
 * world queries through level() and fall back to neutral answers when it is null. Server targets
 * differ only in update flags and in whether neighbor-sensitive blocks may wait for loaded chunks.
 * ChunkClip wraps any target, refuses writes outside its 16x16 column and answers reads in
 * unloaded outside chunks with air or false.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface LegacyPlacementTarget
{
    BlockState getBlockState(BlockPos pos);

    default boolean isFaceSturdy(BlockState state, BlockPos pos, Direction facing)
    {
        return state.isFaceSturdy(level(), pos, facing);
    }

    /**
     * A face counts as full when either the support shape or the collision shape covers it. A
     * block with a full collision face but a partial support face still qualifies. With no level
     * the answer is false.
     */
    default boolean isFullAttachmentFace(BlockState state, BlockPos pos, Direction facing)
    {
        ServerLevel level = level();
        return level != null
            && (Block.isFaceFull(state.getBlockSupportShape(level, pos), facing)
            || Block.isFaceFull(state.getCollisionShape(level, pos), facing));
    }

    /**
     * With no level the block is reported as not flammable.
     */
    default boolean isFlammable(BlockState state, BlockPos pos, Direction facing)
    {
        ServerLevel level = level();
        return level != null && state.isFlammable(level, pos, facing);
    }

    /**
     * With no level the state comes back unchanged, so no neighbor-driven reshaping happens.
     * Otherwise the level is passed for both the reading and the tick-access parameters.
     */
    default BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos)
    {
        ServerLevel level = level();
        return level == null ? state : state.updateShape(level, level, pos, direction, neighborPos, neighborState, level.getRandom());
    }

    /**
     * With no level every state is treated as able to stay where it is.
     */
    default boolean canSurvive(BlockState state, BlockPos pos)
    {
        ServerLevel level = level();
        return level == null || state.canSurvive(level, pos);
    }

    boolean setBlock(BlockPos pos, BlockState state);

    /**
     * When a level exists, the Create helper gets the first chance. An empty Optional from it
     * falls back to a plain setBlock reported as regular: no block entity handled and the helper
     * not used. Without a level the helper is skipped entirely.
     */
    default ModernSchematicPlacementResult placeModernSchematicBlock(BlockPos pos, String legacyBlockId, BlockState state, CompoundTag tileEntityData, LegacyConversionReport report)
    {
        if (supportsDirectCreateSchematicPlacement())
        {
            return LegacyCreateSchematicPlacement.tryPlace(level(), pos, legacyBlockId, state, tileEntityData, report)
                .orElseGet(() -> ModernSchematicPlacementResult.regular(setBlock(pos, state)));
        }
        return ModernSchematicPlacementResult.regular(setBlock(pos, state));
    }

    /**
     * True exactly when level() is non-null. Worldgen overrides this to always refuse, and
     * ChunkClip forwards it to its delegate.
     */
    default boolean supportsDirectCreateSchematicPlacement()
    {
        return level() != null;
    }

    /**
     * By default a placement is never deferred. Only the bulk server target and ChunkClip narrow
     * this.
     */
    default boolean canPlaceWithoutChunkStall(BlockPos pos, BlockState state)
    {
        return true;
    }

    BlockEntity getBlockEntity(BlockPos pos);

    void discardBlockEntity(BlockPos pos);

    boolean addFreshEntity(Entity entity);

    ServerLevel level();

    /**
     * Dereferences level() directly, so a target must have a level before this is called.
     */
    default HolderLookup.Provider registryAccess()
    {
        return level().registryAccess();
    }

    ResourceKey<Level> dimension();

    int getSeaLevel();

    RandomSource random();

    void markBlockUpdated(BlockPos pos);

    /**
     * Identity by default. ChunkClip forwards to its delegate, so the mapping comes from the
     * innermost target.
     */
    default BlockPos worldPosition(BlockPos pos)
    {
        return pos;
    }

    default boolean allowsWrite(BlockPos pos)
    {
        return true;
    }

    /**
     * Refresh permission defaults to write permission. ChunkClip widens it to loaded chunks
     * outside its column.
     */
    default boolean allowsPostPlacementRefresh(BlockPos pos)
    {
        return allowsWrite(pos);
    }

    /**
     * Writes only when a refresh is permitted at pos; the block is then placed through this
     * target's own setBlock.
     */
    default boolean setPostPlacementRefresh(BlockPos pos, BlockState state)
    {
        return allowsPostPlacementRefresh(pos) && setBlock(pos, state);
    }

    static LegacyPlacementTarget server(ServerLevel level)
    {
        // UPDATE_ALL notifies neighbors and clients. Each changed block is also pushed to
        // clients explicitly.
        return new Server(level, Block.UPDATE_ALL, true);
    }

    /**
     * Without neighbor updates and without the explicit client push, neighbor-sensitive blocks can
     * be left unconnected. canPlaceWithoutChunkStall therefore checks neighbor chunks only for
     * this mode, which it recognizes by explicitClientUpdate being false.
     */
    static LegacyPlacementTarget serverBulk(ServerLevel level)
    {
        return new Server(level, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE, false);
    }

    /**
     * Covers block families that connect to or react to adjacent blocks: rails, chorus plants,
     * fences and panes, gates, redstone wire, stairs, walls, diodes, observers and tripwire parts.
     */
    static boolean needsLoadedNeighborChunksForBulkWrite(BlockState state)
    {
        Block block = state.getBlock();
        return block instanceof BaseRailBlock
            || block instanceof ChorusPlantBlock
            || block instanceof CrossCollisionBlock
            || block instanceof FenceGateBlock
            || block instanceof RedStoneWireBlock
            || block instanceof StairBlock
            || block instanceof WallBlock
            || block instanceof DiodeBlock
            || block instanceof ObserverBlock
            || block instanceof TripWireBlock
            || block instanceof TripWireHookBlock;
    }

    /**
     * Uses getChunkNow, which reports only chunks already in memory. A neighbor that falls in the
     * block's own chunk needs no second lookup.
     */
    static boolean horizontalNeighborChunksLoaded(ServerLevel level, BlockPos pos)
    {
        if (level == null)
        {
            return true;
        }

        // floorDiv keeps negative coordinates in the right chunk. For example, x = -1 gives chunk
        // -1, whereas plain division would give 0. For x = 15, the east neighbor x = 16 is in
        // chunk 1 and must be loaded, while the west neighbor x = 14 stays in chunk 0.
        int chunkX = Math.floorDiv(pos.getX(), 16);
        int chunkZ = Math.floorDiv(pos.getZ(), 16);
        if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
        {
            return false;
        }

        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            BlockPos neighbor = pos.relative(side);
            int neighborChunkX = Math.floorDiv(neighbor.getX(), 16);
            int neighborChunkZ = Math.floorDiv(neighbor.getZ(), 16);
            if ((neighborChunkX == chunkX && neighborChunkZ == chunkZ)
                || level.getChunkSource().getChunkNow(neighborChunkX, neighborChunkZ) != null)
            {
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * Equals the Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE value that serverBulk passes.
     */
    static int bulkUpdateFlagsForTests()
    {
        return 2 | 16;
    }

    static LegacyPlacementTarget worldgen(WorldGenLevel level)
    {
        return new Worldgen(level);
    }

    static LegacyPlacementTarget clippedToChunk(LegacyPlacementTarget delegate, int chunkX, int chunkZ)
    {
        return new ChunkClip(delegate, chunkX, chunkZ);
    }

    /**
     * placed is whether the block was written. blockEntityHandled is whether the helper consumed
     * the tile data. createHelperUsed is true only for results built by handled().
     */
    record ModernSchematicPlacementResult(boolean placed, boolean blockEntityHandled, boolean createHelperUsed)
    {
        static ModernSchematicPlacementResult regular(boolean placed)
        {
            return new ModernSchematicPlacementResult(placed, false, false);
        }

        static ModernSchematicPlacementResult handled(boolean placed, boolean blockEntityHandled)
        {
            return new ModernSchematicPlacementResult(placed, blockEntityHandled, true);
        }
    }

    final class Server implements LegacyPlacementTarget
    {
        private static final int BULK_UPDATE_FLAGS = 2 | 16;

        private final ServerLevel level;
        /**
         * The same flags go to both setBlock and sendBlockUpdated.
         */
        private final int updateFlags;
        /**
         * True only for the server() target. It also marks the non-bulk mode, which never defers
         * placement.
         */
        private final boolean explicitClientUpdate;

        private Server(ServerLevel level, int updateFlags, boolean explicitClientUpdate)
        {
            this.level = level;
            this.updateFlags = updateFlags;
            this.explicitClientUpdate = explicitClientUpdate;
        }

        @Override
        public BlockState getBlockState(BlockPos pos)
        {
            return level.getBlockState(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction facing)
        {
            return state.isFaceSturdy(level, pos, facing);
        }

        @Override
        public boolean isFullAttachmentFace(BlockState state, BlockPos pos, Direction facing)
        {
            return Block.isFaceFull(state.getBlockSupportShape(level, pos), facing)
                || Block.isFaceFull(state.getCollisionShape(level, pos), facing);
        }

        @Override
        public boolean isFlammable(BlockState state, BlockPos pos, Direction facing)
        {
            return state.isFlammable(level, pos, facing);
        }

        @Override
        public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos)
        {
            return state.updateShape(level, level, pos, direction, neighborPos, neighborState, level.getRandom());
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state)
        {
            // The old state must be read before the write, because afterwards the level already
            // returns the new state and sendBlockUpdated needs the previous one.
            BlockState oldState = level.getBlockState(pos);
            boolean changed = level.setBlock(pos, state, updateFlags);
            // Nothing is pushed when the level reports no change, for example when the same state
            // is written again.
            if (changed && explicitClientUpdate)
            {
                level.sendBlockUpdated(pos, oldState, state, updateFlags);
            }
            return changed;
        }

        @Override
        public boolean canPlaceWithoutChunkStall(BlockPos pos, BlockState state)
        {
            // The non-bulk target never defers. The bulk target defers only a neighbor-sensitive
            // block whose own or adjacent chunk is not yet loaded.
            return explicitClientUpdate
                || !needsLoadedNeighborChunksForBulkWrite(state)
                || horizontalNeighborChunksLoaded(level, pos);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos)
        {
            return level.getBlockEntity(pos);
        }

        @Override
        public void discardBlockEntity(BlockPos pos)
        {
            LegacyBlockEntityCleaner.discard(level, pos);
        }

        @Override
        public boolean addFreshEntity(Entity entity)
        {
            return level.addFreshEntity(entity);
        }

        @Override
        public ServerLevel level()
        {
            return level;
        }

        @Override
        public ResourceKey<Level> dimension()
        {
            return level.dimension();
        }

        @Override
        public int getSeaLevel()
        {
            return level.getSeaLevel();
        }

        @Override
        public RandomSource random()
        {
            return level.getRandom();
        }

        @Override
        public void markBlockUpdated(BlockPos pos)
        {
            // The current state is passed as both old and new, which resends the block to clients
            // without changing it.
            BlockState state = level.getBlockState(pos);
            level.sendBlockUpdated(pos, state, state, updateFlags);
        }
    }

    /**
     * Wraps a worldgen level. level() unwraps it to the underlying server level, while block reads
     * and writes stay on the worldgen view.
     */
    final class Worldgen implements LegacyPlacementTarget
    {
        private final WorldGenLevel level;

        private Worldgen(WorldGenLevel level)
        {
            this.level = level;
        }

        @Override
        public BlockState getBlockState(BlockPos pos)
        {
            return level.getBlockState(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction facing)
        {
            return state.isFaceSturdy(level, pos, facing);
        }

        @Override
        public boolean isFullAttachmentFace(BlockState state, BlockPos pos, Direction facing)
        {
            return Block.isFaceFull(state.getBlockSupportShape(level, pos), facing)
                || Block.isFaceFull(state.getCollisionShape(level, pos), facing);
        }

        @Override
        public boolean isFlammable(BlockState state, BlockPos pos, Direction facing)
        {
            return state.isFlammable(level, pos, facing);
        }

        @Override
        public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos)
        {
            return state.updateShape(level, level, pos, direction, neighborPos, neighborState, level.getRandom());
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state)
        {
            // ensureCanWrite short-circuits setBlock for positions the worldgen level will not
            // accept, so those report false.
            return level.ensureCanWrite(pos) && level.setBlock(pos, state, Block.UPDATE_ALL);
        }

    /**
     * Always a plain write, matching supportsDirectCreateSchematicPlacement returning false.
     */
    @Override
    public ModernSchematicPlacementResult placeModernSchematicBlock(BlockPos pos, String legacyBlockId, BlockState state, CompoundTag tileEntityData, LegacyConversionReport report)
    {
        return ModernSchematicPlacementResult.regular(setBlock(pos, state));
    }

    @Override
    public boolean supportsDirectCreateSchematicPlacement()
    {
        return false;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos)
    {
        return level.getBlockEntity(pos);
    }

        @Override
        public void discardBlockEntity(BlockPos pos)
        {
            LegacyBlockEntityCleaner.discard(level, pos);
        }

        @Override
        public boolean addFreshEntity(Entity entity)
        {
            return level.addFreshEntity(entity);
        }

        @Override
        public ServerLevel level()
        {
            // Default methods that are not overridden here, such as registryAccess, go through
            // this server level.
            return level.getLevel();
        }

        @Override
        public ResourceKey<Level> dimension()
        {
            return level.getLevel().dimension();
        }

        @Override
        public int getSeaLevel()
        {
            return level.getSeaLevel();
        }

        @Override
        public RandomSource random()
        {
            return level.getRandom();
        }

        @Override
        public void markBlockUpdated(BlockPos pos)
        {
            // Only marks the block entity dirty and sends nothing to clients. Positions without a
            // block entity are left alone.
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null)
            {
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Restricts a delegate to one chunk column at all heights. Outside it, writes are refused, but
     * reads and refreshes still reach chunks that are already loaded.
     */
    final class ChunkClip implements LegacyPlacementTarget
    {
        private final LegacyPlacementTarget delegate;
        private final int chunkX;
        private final int chunkZ;
        /**
         * Inclusive block bounds of the column. For example, chunkX = -2 gives minX = -32 and maxX
         * = -17, since the shift multiplies by 16 for negatives too.
         */
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;

        private ChunkClip(LegacyPlacementTarget delegate, int chunkX, int chunkZ)
        {
            this.delegate = delegate;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minX = chunkX << 4;
            this.maxX = minX + 15;
            this.minZ = chunkZ << 4;
            this.maxZ = minZ + 15;
        }

        @Override
        public BlockState getBlockState(BlockPos pos)
        {
            // Reads outside the column reach the delegate only when their chunk is loaded.
            // Otherwise the block reads as air, so neighbor lookups never go through to an
            // unloaded chunk.
            if (!sameChunk(pos) && !chunkLoaded(pos))
            {
                return Blocks.AIR.defaultBlockState();
            }
            return delegate.getBlockState(pos);
        }

        @Override
        public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction facing)
        {
            // Positions in unloaded outside chunks are reported as not sturdy.
            return (sameChunk(pos) || chunkLoaded(pos))
                && delegate.isFaceSturdy(state, pos, facing);
        }

        @Override
        public boolean isFullAttachmentFace(BlockState state, BlockPos pos, Direction facing)
        {
            return (sameChunk(pos) || chunkLoaded(pos))
                && delegate.isFullAttachmentFace(state, pos, facing);
        }

        @Override
        public boolean isFlammable(BlockState state, BlockPos pos, Direction facing)
        {
            return (sameChunk(pos) || chunkLoaded(pos))
                && delegate.isFlammable(state, pos, facing);
        }

        @Override
        public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos)
        {
            // Not gated: the caller supplies neighborState, so no outside read happens here.
            return delegate.updateShape(state, direction, neighborState, pos, neighborPos);
        }

        @Override
        public boolean canSurvive(BlockState state, BlockPos pos)
        {
            // Outside the column, a block is treated as unable to stay.
            return allowsWrite(pos) && delegate.canSurvive(state, pos);
        }

        @Override
        public boolean setBlock(BlockPos pos, BlockState state)
        {
            return allowsWrite(pos) && delegate.setBlock(pos, state);
        }

    @Override
    public ModernSchematicPlacementResult placeModernSchematicBlock(BlockPos pos, String legacyBlockId, BlockState state, CompoundTag tileEntityData, LegacyConversionReport report)
    {
        // Outside the column, the result is not placed and not helper-handled, and nothing reaches
        // the delegate.
        return allowsWrite(pos)
            ? delegate.placeModernSchematicBlock(pos, legacyBlockId, state, tileEntityData, report)
            : ModernSchematicPlacementResult.regular(false);
    }

    @Override
    public boolean supportsDirectCreateSchematicPlacement()
    {
        return delegate.supportsDirectCreateSchematicPlacement();
    }

        @Override
        public boolean canPlaceWithoutChunkStall(BlockPos pos, BlockState state)
        {
            // Outside the column, the write will be refused anyway, so there is never a reason to
            // wait.
            return !allowsWrite(pos) || delegate.canPlaceWithoutChunkStall(pos, state);
        }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos)
    {
        // Returns null outside the column even when that chunk is loaded.
        return allowsWrite(pos) ? delegate.getBlockEntity(pos) : null;
    }

        @Override
        public void discardBlockEntity(BlockPos pos)
        {
            if (allowsWrite(pos))
            {
                delegate.discardBlockEntity(pos);
            }
        }

        @Override
        public boolean addFreshEntity(Entity entity)
        {
            // The entity is gated by the block position it occupies at the time of the call.
            BlockPos pos = entity.blockPosition();
            return allowsWrite(pos) && delegate.addFreshEntity(entity);
        }

    @Override
    public ServerLevel level()
    {
        return delegate.level();
    }

    @Override
    public ResourceKey<Level> dimension()
    {
        return delegate.dimension();
    }

        @Override
        public int getSeaLevel()
        {
            return delegate.getSeaLevel();
        }

        @Override
        public RandomSource random()
        {
            return delegate.random();
        }

        @Override
        public void markBlockUpdated(BlockPos pos)
        {
            if (allowsWrite(pos))
            {
                delegate.markBlockUpdated(pos);
            }
        }

        @Override
        public BlockPos worldPosition(BlockPos pos)
        {
            return delegate.worldPosition(pos);
        }

        @Override
        public boolean allowsWrite(BlockPos pos)
        {
            // Covers the same column that sameChunk tests, at every height.
            return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        @Override
        public boolean allowsPostPlacementRefresh(BlockPos pos)
        {
            // Wider than allowsWrite: refreshes may touch loaded neighbor chunks outside the
            // column.
            return sameChunk(pos) || chunkLoaded(pos);
        }

        @Override
        public boolean setPostPlacementRefresh(BlockPos pos, BlockState state)
        {
            // Goes straight to the delegate's refresh path, bypassing this class's setBlock gate,
            // so a permitted outside position really gets written.
            return allowsPostPlacementRefresh(pos) && delegate.setPostPlacementRefresh(pos, state);
        }

        private boolean sameChunk(BlockPos pos)
        {
            return Math.floorDiv(pos.getX(), 16) == chunkX
                && Math.floorDiv(pos.getZ(), 16) == chunkZ;
        }

        private boolean chunkLoaded(BlockPos pos)
        {
            // Uses the delegate's level. With no level, every outside chunk counts as unloaded, so
            // outside reads give air.
            ServerLevel level = delegate.level();
            return level != null
                && level.getChunkSource().getChunkNow(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16)) != null;
        }
    }
}

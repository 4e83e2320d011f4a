/*
 * Wraps another placement target so that a structure can be placed using its own untransformed
 * local coordinates while the delegate receives rotated and mirrored ones. Each position passes
 * through map, which turns it into an offset from the origin, transforms that offset using the
 * footprint width and length, and adds the origin back. Block states and directions sent to the
 * delegate are transformed, and states read back are converted with the inverse transform, so
 * callers always work in the local frame. Entities have their yaw turned and their position
 * remapped. Calls that take no position pass straight through.
 */
package elvinor.reccomplex.legacy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyTransformedPlacementTarget implements LegacyPlacementTarget {
    private final LegacyPlacementTarget delegate;
    private final BlockPos origin;
    /**
     * Width and length are the footprint passed into every x/z transform, and y is never
     * transformed.
     */
    private final int width;
    private final int length;
    private final LegacyPlacementTransform transform;

    public LegacyTransformedPlacementTarget(LegacyPlacementTarget delegate, BlockPos origin,
                                            int width, int length, LegacyPlacementTransform transform) {
        this.delegate = delegate;
        this.origin = origin;
        this.width = width;
        this.length = length;
        this.transform = transform;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The state read from the delegate is converted back with the inverse transform, mirroring
        // the forward conversion in setBlock, so a state written through this wrapper reads back
        // as it was given.
        return transform.inverse().blockState(delegate.getBlockState(map(pos)));
    }

    @Override
    public boolean isFaceSturdy(BlockState state, BlockPos pos, Direction direction) {
        // Both the state and the queried face are transformed, so a question about a local face
        // asks the delegate about the face that local face became.
        return delegate.isFaceSturdy(transform.blockState(state), map(pos), transform.direction(direction));
    }

    @Override
    public boolean isFullAttachmentFace(BlockState state, BlockPos pos, Direction direction) {
        return delegate.isFullAttachmentFace(transform.blockState(state), map(pos), transform.direction(direction));
    }

    @Override
    public boolean isFlammable(BlockState state, BlockPos pos, Direction direction) {
        return delegate.isFlammable(transform.blockState(state), map(pos), transform.direction(direction));
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, BlockPos pos,
                                  BlockPos neighborPos) {
        // Every input is moved into the delegate's frame, and the resulting state is brought back
        // with the inverse transform.
        BlockState updated = delegate.updateShape(transform.blockState(state), transform.direction(direction),
                transform.blockState(neighborState), map(pos), map(neighborPos));
        return transform.inverse().blockState(updated);
    }

    @Override
    public boolean canSurvive(BlockState state, BlockPos pos) {
        return delegate.canSurvive(transform.blockState(state), map(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        return delegate.setBlock(map(pos), transform.blockState(state));
    }

    @Override
    public ModernSchematicPlacementResult placeModernSchematicBlock(BlockPos pos, String legacyId,
                                                                    BlockState fallbackState,
                                                                    CompoundTag blockEntityNbt,
                                                                    LegacyConversionReport report) {
        // Only the fallback state is transformed. The block entity NBT is passed on unchanged.
        return delegate.placeModernSchematicBlock(map(pos), legacyId, transform.blockState(fallbackState), blockEntityNbt, report);
    }

    @Override
    public boolean supportsDirectCreateSchematicPlacement() {
        return delegate.supportsDirectCreateSchematicPlacement();
    }

    @Override
    public boolean canPlaceWithoutChunkStall(BlockPos pos, BlockState state) {
        return delegate.canPlaceWithoutChunkStall(map(pos), transform.blockState(state));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // The block entity at the mapped position is returned as it is, with no transform applied.
        return delegate.getBlockEntity(map(pos));
    }

    @Override
    public void discardBlockEntity(BlockPos pos) {
        delegate.discardBlockEntity(map(pos));
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // The entity's local offset is taken from its position before it is moved, in doubles, so
        // fractional positions are kept.
        double localX = entity.getX() - origin.getX();
        double localY = entity.getY() - origin.getY();
        double localZ = entity.getZ() - origin.getZ();
        // Mirroring is applied before rotation. Each step takes the yaw returned by the entity and
        // sets both its body yaw and head yaw to it.
        if (transform.mirrorX()) {
            float yaw = entity.mirror(Mirror.FRONT_BACK);
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
        }
        if (transform.rotation() != Rotation.NONE) {
            float yaw = entity.rotate(transform.rotation());
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
        }
        // Height is kept, while x and z go through the transform using the same footprint as block
        // positions.
        entity.setPos(
                origin.getX() + transform.transformedX(localX, localZ, width, length),
                origin.getY() + localY,
                origin.getZ() + transform.transformedZ(localX, localZ, width, length));
        // The body yaw is set after both steps so that it matches the final facing.
        entity.setYBodyRot(entity.getYRot());
        return delegate.addFreshEntity(entity);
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
        delegate.markBlockUpdated(map(pos));
    }

    @Override
    public boolean allowsWrite(BlockPos pos) {
        return delegate.allowsWrite(map(pos));
    }

    @Override
    public boolean allowsPostPlacementRefresh(BlockPos pos) {
        return delegate.allowsPostPlacementRefresh(map(pos));
    }

    @Override
    public boolean setPostPlacementRefresh(BlockPos pos, BlockState state) {
        return delegate.setPostPlacementRefresh(map(pos), transform.blockState(state));
    }

    @Override
    public BlockPos worldPosition(BlockPos pos) {
        return delegate.worldPosition(map(pos));
    }

    /**
     * For example, with origin (100,64,200), the absolute position (103,65,201) becomes local
     * (3,1,1). That offset is transformed using width and length and then added back to the
     * origin.
     */
    private BlockPos map(BlockPos absolute) {
        BlockPos local = absolute.subtract(origin);
        return origin.offset(transform.local(local, width, length));
    }
}

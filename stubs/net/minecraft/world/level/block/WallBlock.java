// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block
{
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> EAST = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> NORTH = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> SOUTH = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> WEST = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WallBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(UP, true).setValue(NORTH, WallSide.NONE).setValue(EAST, WallSide.NONE).setValue(SOUTH, WallSide.NONE).setValue(WEST, WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(UP, NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        VoxelShape shape = state.getValue(UP) ? box(4.0, 0.0, 4.0, 12.0, 16.0, 12.0) : Shapes.empty();
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            WallSide wallSide = state.getValue(sideProperty(side));
            if (wallSide != WallSide.NONE)
            {
                double height = wallSide == WallSide.TALL ? 1.0 : 14.0 / 16.0;
                VoxelShape arm = sideBox(side, 8.0);
                shape = Shapes.or(shape, side.getAxis() == Direction.Axis.X
                        ? Shapes.box(arm.min(Direction.Axis.X), 0.0, 5.0 / 16.0, arm.max(Direction.Axis.X), height, 11.0 / 16.0)
                        : Shapes.box(5.0 / 16.0, 0.0, arm.min(Direction.Axis.Z), 11.0 / 16.0, height, arm.max(Direction.Axis.Z)));
            }
        }
        return shape;
    }

    /**
     * Joins walls, bars and panes, gates that line up with it and full faces. A joined side is tall
     * when a full face or a wall joined on that side sits above; the post stays up unless the wall
     * runs straight through.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        // This stub rebuilds every side and the post from the level on each call, even for an
        // update from below, while Minecraft leaves the state as it is when the change comes from
        // below and reads a side's new neighbour from neighborState.
        BlockPos abovePos = pos.above();
        BlockState above = level.getBlockState(abovePos);
        boolean fullAbove = above.isFaceSturdy(level, abovePos, Direction.DOWN);
        BlockState updated = state;
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            BlockPos sidePos = pos.relative(side);
            BlockState sideState = level.getBlockState(sidePos);
            boolean connected = connectsTo(sideState, sideState.isFaceSturdy(level, sidePos, side.getOpposite()), side.getOpposite());
            boolean tall = fullAbove || above.getBlock() instanceof WallBlock && above.getValue(sideProperty(side)) != WallSide.NONE;
            updated = updated.setValue(sideProperty(side), connected ? (tall ? WallSide.TALL : WallSide.LOW) : WallSide.NONE);
        }
        return updated.setValue(UP, shouldRaisePost(updated, above));
    }

    private static boolean shouldRaisePost(BlockState state, BlockState above)
    {
        if (above.getBlock() instanceof WallBlock && above.getValue(UP)
                || above.getBlock() instanceof TorchBlock || above.getBlock() instanceof StandingSignBlock
                || above.getBlock() instanceof BannerBlock || above.getBlock() instanceof PressurePlateBlock)
        {
            return true;
        }
        WallSide north = state.getValue(NORTH);
        WallSide east = state.getValue(EAST);
        WallSide south = state.getValue(SOUTH);
        WallSide west = state.getValue(WEST);
        boolean alongZ = north != WallSide.NONE && south != WallSide.NONE && east == WallSide.NONE && west == WallSide.NONE;
        boolean alongX = east != WallSide.NONE && west != WallSide.NONE && north == WallSide.NONE && south == WallSide.NONE;
        if (alongZ)
        {
            return north != south;
        }
        if (alongX)
        {
            return east != west;
        }
        return true;
    }

    private boolean connectsTo(BlockState state, boolean sturdyFace, Direction direction)
    {
        Block block = state.getBlock();
        boolean gate = block instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(state, direction);
        return block instanceof WallBlock || block instanceof IronBarsBlock || gate || !isExceptionForConnection(state) && sturdyFace;
    }

    private static EnumProperty<WallSide> sideProperty(Direction side)
    {
        return switch (side)
        {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("No side property for " + side);
        };
    }
}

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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class CrossCollisionBlock extends Block
{
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public CrossCollisionBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    /** The width of the post in sixteenths; the arms are as wide. */
    protected abstract double postWidth();

    /**
     * The arms here are as wide as the post and span the full block height, while Minecraft's
     * fences and panes build their arms from a separate, narrower width.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        double from = 8.0 - postWidth() / 2.0;
        double to = 8.0 + postWidth() / 2.0;
        VoxelShape shape = box(from, 0.0, from, to, 16.0, to);
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            if (state.getValue(getPropertyForFace(side)))
            {
                VoxelShape arm = sideBox(side, 8.0);
                shape = Shapes.or(shape, side.getAxis() == Direction.Axis.X
                        ? Shapes.box(arm.min(Direction.Axis.X), 0.0, from / 16.0, arm.max(Direction.Axis.X), 1.0, to / 16.0)
                        : Shapes.box(from / 16.0, 0.0, arm.min(Direction.Axis.Z), to / 16.0, 1.0, arm.max(Direction.Axis.Z)));
            }
        }
        return shape;
    }

    /** Whether the block joins a neighbour on the given side, seen from that neighbour. */
    protected abstract boolean connects(BlockState neighborState, boolean sturdyFace, Direction directionFromNeighbor);

    /**
     * Minecraft's base class leaves updateShape to subclasses such as fences and panes; here the
     * base class sets each horizontal side from connects itself.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        if (!direction.isHorizontal())
        {
            return state;
        }
        return state.setValue(getPropertyForFace(direction), connects(neighborState, neighborState.isFaceSturdy(level, neighborPos, direction.getOpposite()), direction.getOpposite()));
    }

    public static BooleanProperty getPropertyForFace(Direction direction)
    {
        return switch (direction)
        {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            default -> throw new IllegalArgumentException("No side property for " + direction);
        };
    }
}

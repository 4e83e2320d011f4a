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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Declares four side links and POWER, NONE and 0 by default, and rebuilds the links from
 * neighbours in updateShape; nothing here changes POWER, which the game's wire recomputes from
 * nearby signals.
 */
public class RedStoneWireBlock extends Block
{
    public static final EnumProperty<RedstoneSide> NORTH = BlockStateProperties.NORTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> EAST = BlockStateProperties.EAST_REDSTONE;
    public static final EnumProperty<RedstoneSide> SOUTH = BlockStateProperties.SOUTH_REDSTONE;
    public static final EnumProperty<RedstoneSide> WEST = BlockStateProperties.WEST_REDSTONE;
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public RedStoneWireBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(NORTH, RedstoneSide.NONE).setValue(EAST, RedstoneSide.NONE).setValue(SOUTH, RedstoneSide.NONE).setValue(WEST, RedstoneSide.NONE).setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(NORTH, EAST, SOUTH, WEST, POWER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        // One flat 16×16×1-pixel slab for every state, where the game's outline is a small centre
        // dot plus an arm for each joined side.
        return box(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        return belowState.isFaceSturdy(level, below, Direction.UP) || belowState.getBlock() instanceof HopperBlock;
    }

    /**
     * Recomputes the four sides: a side joins wire beside it, wire one step down when nothing solid
     * is in the way, wire one step up (shown climbing) when nothing solid sits above, and signal
     * sources that face it. Wire joined on one side only runs on to the opposite side; wire joined
     * nowhere keeps being a dot or a cross as it was.
     */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        // An update from below returns the state unchanged, so unsupported wire stays put here,
        // whereas the game turns it to air when the block beneath can no longer hold it.
        if (direction == Direction.DOWN)
        {
            return state;
        }
        boolean solidAbove = level.getBlockState(pos.above()).isFaceSturdy(level, pos.above(), Direction.DOWN);
        BlockState updated = state;
        int connected = 0;
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            RedstoneSide value = sideConnection(level, pos, side, solidAbove);
            updated = updated.setValue(sideProperty(side), value);
            connected += value.isConnected() ? 1 : 0;
        }
        if (connected == 1)
        {
            for (Direction side : Direction.Plane.HORIZONTAL)
            {
                if (updated.getValue(sideProperty(side)).isConnected())
                {
                    return updated.setValue(sideProperty(side.getOpposite()), RedstoneSide.SIDE);
                }
            }
        }
        if (connected == 0 && isCross(state))
        {
            for (Direction side : Direction.Plane.HORIZONTAL)
            {
                updated = updated.setValue(sideProperty(side), RedstoneSide.SIDE);
            }
        }
        return updated;
    }

    private static boolean isCross(BlockState state)
    {
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            if (!state.getValue(sideProperty(side)).isConnected())
            {
                return false;
            }
        }
        return true;
    }

    private RedstoneSide sideConnection(LevelReader level, BlockPos pos, Direction side, boolean solidAbove)
    {
        BlockPos sidePos = pos.relative(side);
        BlockState sideState = level.getBlockState(sidePos);
        if (!solidAbove && level.getBlockState(sidePos.above()).is(this) && sideState.isFaceSturdy(level, sidePos, side.getOpposite()))
        {
            return RedstoneSide.UP;
        }
        if (shouldConnectTo(sideState, side))
        {
            return RedstoneSide.SIDE;
        }
        return !sideState.isSolid() && level.getBlockState(sidePos.below()).is(this) ? RedstoneSide.SIDE : RedstoneSide.NONE;
    }

    private static boolean shouldConnectTo(BlockState state, Direction side)
    {
        if (state.getBlock() instanceof RedStoneWireBlock)
        {
            return true;
        }
        if (state.getBlock() instanceof RepeaterBlock)
        {
            return state.getValue(RepeaterBlock.FACING).getAxis() == side.getAxis();
        }
        if (state.getBlock() instanceof ObserverBlock)
        {
            return state.getValue(ObserverBlock.FACING) == side;
        }
        return state.isSignalSource();
    }

    private static EnumProperty<RedstoneSide> sideProperty(Direction side)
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

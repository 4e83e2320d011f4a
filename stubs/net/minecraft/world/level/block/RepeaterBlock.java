// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Holds facing, delay, lock and power with the game's defaults; an update from below turns it to
 * air when unsupported, and one from either side recomputes LOCKED from diodes there.
 */
public class RepeaterBlock extends DiodeBlock
{
    public static final IntegerProperty DELAY = BlockStateProperties.DELAY;
    public static final BooleanProperty LOCKED = BlockStateProperties.LOCKED;

    public RepeaterBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DELAY, 1).setValue(LOCKED, false).setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, DELAY, LOCKED, POWERED);
    }

    /** A repeater is locked while a powered repeater or comparator beside it points into it. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        if (direction == Direction.DOWN && !canSurvive(state, level, pos))
        {
            return Blocks.AIR.defaultBlockState();
        }
        if (!direction.isHorizontal() || direction.getAxis() == state.getValue(FACING).getAxis())
        {
            return state;
        }
        Direction facing = state.getValue(FACING);
        return state.setValue(LOCKED, pointsInto(level.getBlockState(pos.relative(facing.getClockWise())), facing.getClockWise())
                || pointsInto(level.getBlockState(pos.relative(facing.getCounterClockWise())), facing.getCounterClockWise()));
    }

    private static boolean pointsInto(BlockState side, Direction sideDirection)
    {
        return side.getBlock() instanceof DiodeBlock && side.getValue(POWERED) && side.getValue(FACING) == sideDirection;
    }
}

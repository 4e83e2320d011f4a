// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceGateBlock extends HorizontalDirectionalBlock
{
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty IN_WALL = BlockStateProperties.IN_WALL;

    public FenceGateBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false).setValue(POWERED, false).setValue(IN_WALL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, OPEN, POWERED, IN_WALL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        // IN_WALL is ignored here, while Minecraft lowers the top of a gate in a wall to 13.
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? box(0.0, 0.0, 6.0, 16.0, 16.0, 10.0) : box(6.0, 0.0, 0.0, 10.0, 16.0, 16.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        // A closed gate here collides only up to 16, while Minecraft's closed gate collides up to
        // 24 so it can't be jumped over.
        return state.getValue(OPEN) ? Shapes.empty() : getShape(state, level, pos);
    }

    /** Whether a gate in this state lines up with a fence or wall on the given side. */
    public static boolean connectsToDirection(BlockState state, Direction direction)
    {
        return state.getValue(FACING).getAxis() == direction.getClockWise().getAxis();
    }
}

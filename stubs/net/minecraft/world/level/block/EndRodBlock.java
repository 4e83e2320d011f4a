// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * This stub has no placement override, unlike Minecraft, where an end rod turns toward the clicked
 * face.
 */
public class EndRodBlock extends DirectionalBlock
{

    public EndRodBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return switch (state.getValue(FACING).getAxis())
        {
            case X -> box(0.0, 6.0, 6.0, 16.0, 10.0, 10.0);
            case Y -> box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
            case Z -> box(6.0, 6.0, 0.0, 10.0, 10.0, 16.0);
        };
    }
}

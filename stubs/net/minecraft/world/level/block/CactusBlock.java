// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CactusBlock extends Block
{
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public CactusBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(AGE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);
    }

    /** Cactus stands on cactus or sand with nothing solid beside it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        // Unlike Minecraft, this stub ignores lava beside the cactus and liquid above it, and
        // below it accepts only sand and red sand rather than every block in the sand tag.
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            if (level.getBlockState(pos.relative(side)).isSolid())
            {
                return false;
            }
        }
        BlockState below = level.getBlockState(pos.below());
        return below.is(this) || below.is(Blocks.SAND) || below.is(Blocks.RED_SAND);
    }
}

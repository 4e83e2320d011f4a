// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluids;

public class SugarCaneBlock extends Block
{
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public SugarCaneBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(AGE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(AGE);
    }

    /** Cane stands on cane, or on dirt or sand next to water. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        if (below.is(this))
        {
            return true;
        }
        if (!below.is(BlockTags.DIRT) && !below.is(Blocks.SAND) && !below.is(Blocks.RED_SAND))
        {
            return false;
        }
        for (Direction side : Direction.Plane.HORIZONTAL)
        {
            // Unlike Minecraft, which counts any fluid in the water tag or frosted ice beside the
            // ground, this stub accepts only source water, so flowing water fails.
            if (level.getBlockState(belowPos.relative(side)).getFluidState().is(Fluids.WATER))
            {
                return true;
            }
        }
        return false;
    }
}

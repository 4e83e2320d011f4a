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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Declares LAYERS, default 1, two pixels high per layer.
 */
public class SnowLayerBlock extends Block
{
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(LAYERS, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(LAYERS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return box(0.0, 0.0, 0.0, 16.0, state.getValue(LAYERS) * 2.0, 16.0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        int layers = state.getValue(LAYERS);
        return layers == 1 ? Shapes.empty() : box(0.0, 0.0, 0.0, 16.0, (layers - 1) * 2.0, 16.0);
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        return getShape(state, level, pos);
    }

    /** Snow lies on a full top face or on full snow, never on ice or barriers. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        BlockPos belowPos = pos.below();
        BlockState below = level.getBlockState(belowPos);
        // Fixed blocks replace the game's block tags here, so mud, which the game lets hold snow,
        // must pass the full-face test and fails.
        if (below.is(Blocks.ICE) || below.is(Blocks.PACKED_ICE) || below.is(Blocks.BARRIER))
        {
            return false;
        }
        if (below.is(Blocks.SOUL_SAND) || below.is(Blocks.HONEY_BLOCK))
        {
            return true;
        }
        return isFaceFull(below.getCollisionShape(level, belowPos), Direction.UP) || below.is(this) && below.getValue(LAYERS) == 8;
    }
}

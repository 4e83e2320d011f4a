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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Declares facing, half, shape and waterlogging with the game's defaults; unlike the game's stair,
 * it ignores baseState and never recomputes SHAPE from neighbouring stairs.
 */
public class StairBlock extends Block
{
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, Half.BOTTOM).setValue(SHAPE, StairsShape.STRAIGHT).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }

    /** A half slab with the raised half on the facing side (corner shapes are not told apart). */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        boolean top = state.getValue(HALF) == Half.TOP;
        VoxelShape slab = top ? box(0.0, 8.0, 0.0, 16.0, 16.0, 16.0) : box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);
        VoxelShape back = sideBox(state.getValue(FACING), 8.0);
        return Shapes.or(slab, top ? Shapes.box(back.min(Direction.Axis.X), 0.0, back.min(Direction.Axis.Z), back.max(Direction.Axis.X), 0.5, back.max(Direction.Axis.Z))
                : Shapes.box(back.min(Direction.Axis.X), 0.5, back.min(Direction.Axis.Z), back.max(Direction.Axis.X), 1.0, back.max(Direction.Axis.Z)));
    }

    /** A mirror turns a left corner into a right one, whichever way the stair faces. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror)
    {
        BlockState mirrored = super.mirror(state, mirror);
        if (mirror == Mirror.NONE)
        {
            return mirrored;
        }
        return mirrored.setValue(SHAPE, switch (state.getValue(SHAPE))
        {
            case INNER_LEFT -> StairsShape.INNER_RIGHT;
            case INNER_RIGHT -> StairsShape.INNER_LEFT;
            case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
            case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
            case STRAIGHT -> StairsShape.STRAIGHT;
        });
    }
}

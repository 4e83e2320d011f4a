// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BaseRailBlock extends Block
{
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * Vanilla rails also take a flag for whether they may only run straight; this stub has none.
     */
    public BaseRailBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    public abstract Property<RailShape> getShapeProperty();

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        // Every rail here gets the flat two-sixteenths shape; vanilla gives an ascending rail a
        // taller one.
        return box(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /** Turns both ends of the rail; an ascending rail keeps rising toward its turned end. */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation)
    {
        RailShape shape = state.getValue(getShapeProperty());
        return withShape(super.rotate(state, rotation), RailShape.of(rotation.rotate(shape.first()), rotation.rotate(shape.second()), shape.isAscending()));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror)
    {
        RailShape shape = state.getValue(getShapeProperty());
        return withShape(super.mirror(state, mirror), RailShape.of(mirror.mirror(shape.first()), mirror.mirror(shape.second()), shape.isAscending()));
    }

    private BlockState withShape(BlockState state, RailShape shape)
    {
        return getShapeProperty().getPossibleValues().contains(shape) ? state.setValue(getShapeProperty(), shape) : state;
    }
}

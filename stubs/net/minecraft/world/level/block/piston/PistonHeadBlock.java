// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class PistonHeadBlock extends DirectionalBlock
{
    public static final EnumProperty<PistonType> TYPE = BlockStateProperties.PISTON_TYPE;
    public static final BooleanProperty SHORT = BlockStateProperties.SHORT;

    public PistonHeadBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TYPE, PistonType.DEFAULT).setValue(SHORT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(FACING, TYPE, SHORT);
    }

    /** The plate on the facing side and the arm behind it. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos)
    {
        Direction facing = state.getValue(FACING);
        VoxelShape arm = switch (facing.getAxis())
        {
            case X -> box(0.0, 6.0, 6.0, 16.0, 10.0, 10.0);
            case Y -> box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
            case Z -> box(6.0, 6.0, 0.0, 10.0, 10.0, 16.0);
        };
        // SHORT is ignored here, while Minecraft's head shape depends on it.
        return Shapes.or(sideBox(facing, 4.0), arm);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
    {
        // Looser than Minecraft, which also needs the base extended, facing the same way and
        // matching TYPE, or a moving piston; here any piston base behind the head is enough.
        return level.getBlockState(pos.relative(state.getValue(FACING).getOpposite())).getBlock() instanceof PistonBaseBlock;
    }
}

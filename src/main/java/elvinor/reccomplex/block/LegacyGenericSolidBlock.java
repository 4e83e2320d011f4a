/*
 * Defines a block with an integer state property named type that ranges from 0 to 15. That gives
 * sixteen states for the block, and the default state has type 0.
 */
package elvinor.reccomplex.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class LegacyGenericSolidBlock extends Block
{
    public static final IntegerProperty TYPE = IntegerProperty.create("type", 0, 15);

    public LegacyGenericSolidBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        // Pins the default state to type 0 rather than whatever state any() happens to pick.
        registerDefaultState(this.stateDefinition.any().setValue(TYPE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        // Block's constructor builds the state definition through this method, so TYPE exists
        // before the constructor calls setValue.
        builder.add(TYPE);
    }
}

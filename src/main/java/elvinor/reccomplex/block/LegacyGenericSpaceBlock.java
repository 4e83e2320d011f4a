package elvinor.reccomplex.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * The authoring marker for space: negative space, natural air and the other space types, told
 * apart by TYPE as on LegacyGenericSolidBlock.
 */
public final class LegacyGenericSpaceBlock extends Block
{
    /**
     * Allowed values are 0 to 15 inclusive; setting a value outside this range throws.
     */
    public static final IntegerProperty TYPE = IntegerProperty.create("type", 0, 15);
    public static final BooleanProperty VISIBLE = BooleanProperty.create("visible");

    public LegacyGenericSpaceBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(TYPE, 0).setValue(VISIBLE, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.add(TYPE, VISIBLE);
    }
}

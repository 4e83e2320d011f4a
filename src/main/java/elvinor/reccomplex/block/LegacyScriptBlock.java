/*
 * Block for legacy script markers that carries a LegacyScriptBlockEntity and turns redstone
 * changes into delayed script runs. On the server, a neighbor change is forwarded to the entity's
 * onNeighborChanged with a four-tick delay. The entity schedules a block tick when power rises,
 * and tick then asks the entity to run the script. Both entry points do nothing if the block
 * entity at the position is of another type.
 */
package elvinor.reccomplex.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

public final class LegacyScriptBlock extends BaseEntityBlock
{
    /**
     * simpleCodec builds the codec from the Properties constructor, and codec() returns it for
     * block serialization.
     */
    public static final MapCodec<LegacyScriptBlock> CODEC = simpleCodec(LegacyScriptBlock::new);
    /**
     * Game ticks between a rising redstone edge and the scripted run.
     */
    private static final int LEGACY_REDSTONE_DELAY_TICKS = 4;

    public LegacyScriptBlock(BlockBehaviour.Properties properties)
    {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        return new LegacyScriptBlockEntity(pos, state);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec()
    {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, Orientation orientation, boolean movedByPiston)
    {
        // Client levels are skipped, so trigger state only changes on the server.
        if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof LegacyScriptBlockEntity script)
        {
            script.onNeighborChanged(serverLevel, LEGACY_REDSTONE_DELAY_TICKS);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random)
    {
        if (level.getBlockEntity(pos) instanceof LegacyScriptBlockEntity script)
        {
            script.executeScheduledRedstoneTrigger(level);
        }
    }
}

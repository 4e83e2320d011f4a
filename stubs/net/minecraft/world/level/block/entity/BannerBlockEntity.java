// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The patterns and custom name, kept as saved; the base colour is the block's. */
public class BannerBlockEntity extends BlockEntity
{
    private CompoundTag data = new CompoundTag();

    public BannerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.BANNER, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        super.loadAdditional(input);
        data = RawData.read(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        super.saveAdditional(output);
        RawData.write(output, data);
    }
}

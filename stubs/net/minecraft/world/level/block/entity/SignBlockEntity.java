// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The front and back text and the wax flag, kept as saved (front_text, back_text, is_waxed). */
public class SignBlockEntity extends BlockEntity
{
    private CompoundTag data = new CompoundTag();

    public SignBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.SIGN, pos, state);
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

    public boolean isWaxed()
    {
        return data.getBooleanOr("is_waxed", false);
    }
}

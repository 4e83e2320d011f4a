// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The front and back text and the wax flag, kept as saved (front_text, back_text, is_waxed). */
public class SignBlockEntity extends KeptDataBlockEntity
{
    public SignBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.SIGN, pos, state);
    }

    public boolean isWaxed()
    {
        return data.getBooleanOr("is_waxed", false);
    }
}

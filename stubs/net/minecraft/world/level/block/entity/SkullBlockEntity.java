// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

/** The owner profile, note block sound and custom name, kept as saved. */
public class SkullBlockEntity extends KeptDataBlockEntity
{
    public SkullBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.SKULL, pos, state);
    }

    /** The owner saved under "profile", if it reads as a profile. */
    public ResolvableProfile getOwnerProfile()
    {
        return data.contains("profile") ? ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, data.get("profile")).result().orElse(null) : null;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The patterns and custom name, kept as saved; the base colour is the block's. */
public class BannerBlockEntity extends KeptDataBlockEntity
{
    public BannerBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlockEntityType.BANNER, pos, state);
    }
}

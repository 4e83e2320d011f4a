// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** What a block's shape update may schedule ticks through. */
public interface ScheduledTickAccess
{
    void scheduleTick(BlockPos pos, Block block, int delay);
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor
{
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);
}

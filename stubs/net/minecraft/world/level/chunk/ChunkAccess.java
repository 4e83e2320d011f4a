// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk, whether still generating or loaded. */
public abstract class ChunkAccess
{
    public abstract ChunkPos getPos();

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract Map<BlockPos, BlockEntity> getBlockEntities();

    public void removeBlockEntity(BlockPos pos)
    {
        getBlockEntities().remove(pos.immutable());
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk still being generated; the stand-in generates each chunk whole, so it makes none of these. */
public class ProtoChunk extends ChunkAccess
{
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntityNbts = new HashMap<>();

    public ProtoChunk(ChunkPos pos)
    {
        this.pos = pos;
    }

    @Override
    public ChunkPos getPos()
    {
        return pos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos)
    {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities()
    {
        return blockEntities;
    }

    /** Block entities saved as NBT that are not made yet. */
    public Map<BlockPos, CompoundTag> getBlockEntityNbts()
    {
        return blockEntityNbts;
    }
}

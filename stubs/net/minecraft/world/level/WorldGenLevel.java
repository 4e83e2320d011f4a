// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;

/** What world generation writes into; in the stand-in host the server level itself. */
public interface WorldGenLevel extends LevelAccessor
{
    ServerLevel getLevel();

    long getSeed();

    Holder<Biome> getBiome(BlockPos pos);

    /** Whether generation may write at the position; the stand-in's level is writable anywhere inside the build height. */
    default boolean ensureCanWrite(BlockPos pos)
    {
        return !isOutsideBuildHeight(pos.getY());
    }

    boolean addFreshEntity(Entity entity);

    default ChunkAccess getChunk(BlockPos pos)
    {
        return getLevel().getChunkAt(pos);
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** A server level's chunk source: its generator and the chunks it holds. */
public class ServerChunkCache
{
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState)
    {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator getGenerator()
    {
        return generator;
    }

    public RandomState randomState()
    {
        return randomState;
    }

    /** The chunk if it is loaded, without loading or generating it; else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ)
    {
        return level.getChunkIfLoaded(chunkX, chunkZ);
    }
}

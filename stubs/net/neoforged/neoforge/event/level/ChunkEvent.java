// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event
{
    private final ChunkAccess chunk;
    private final LevelAccessor level;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level)
    {
        this.chunk = chunk;
        this.level = level;
    }

    public ChunkAccess getChunk()
    {
        return chunk;
    }

    public LevelAccessor getLevel()
    {
        return level;
    }

    /** Posted on the game bus when a chunk is loaded, new or not. */
    public static class Load extends ChunkEvent
    {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, LevelAccessor level, boolean newChunk)
        {
            super(chunk, level);
            this.newChunk = newChunk;
        }

        public boolean isNewChunk()
        {
            return newChunk;
        }
    }
}

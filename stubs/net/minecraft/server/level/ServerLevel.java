// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A server level with flat terrain: bedrock at the bottom, stone, three dirt layers and grass up to y 63. */
public class ServerLevel extends Level implements WorldGenLevel
{
    private final MinecraftServer server;
    private final long seed;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed)
    {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    @Override
    public ServerLevel getLevel()
    {
        return this;
    }

    @Override
    public long getSeed()
    {
        return seed;
    }

    @Override
    protected void generateChunk(LevelChunk chunk)
    {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int surface = getSeaLevel();
        for (int x = 0; x < 16; x++)
        {
            for (int z = 0; z < 16; z++)
            {
                for (int y = getMinY(); y <= surface; y++)
                {
                    BlockState state = y == getMinY() ? Blocks.BEDROCK.defaultBlockState()
                            : y < surface - 3 ? Blocks.STONE.defaultBlockState()
                            : y < surface ? Blocks.DIRT.defaultBlockState()
                            : Blocks.GRASS_BLOCK.defaultBlockState();
                    chunk.setBlockState(cursor.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), state);
                }
            }
        }
        server.afterChunkGenerated(this, chunk);
    }

    @Override
    public List<ServerPlayer> players()
    {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }
}

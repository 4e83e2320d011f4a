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
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelData;

/** A server level with flat terrain: bedrock at the bottom, stone, three dirt layers and grass up to y 63. */
public class ServerLevel extends Level implements WorldGenLevel
{
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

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

    private ServerChunkCache chunkSource;
    private StructureManager structureManager;

    /** The generator says what ServerLevel.generateChunk lays: flat layers up to the sea level, plains everywhere. */
    public ServerChunkCache getChunkSource()
    {
        if (chunkSource == null)
        {
            chunkSource = new ServerChunkCache(this, new NoiseBasedChunkGenerator(new FixedBiomeSource(getBiome(BlockPos.ZERO)), getSeaLevel()), RandomState.create(seed));
        }
        return chunkSource;
    }

    public StructureManager structureManager()
    {
        if (structureManager == null)
        {
            structureManager = new StructureManager(this);
        }
        return structureManager;
    }

    public DimensionDataStorage getDataStorage()
    {
        return dataStorage;
    }

    /** Players respawn on the flat surface at x 0, z 0. */
    public LevelData getLevelData()
    {
        return () -> new LevelData.RespawnData(new BlockPos(0, getSeaLevel() + 1, 0));
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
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
        ChunkGenerator generator = getChunkSource().getGenerator();
        RandomState randomState = getChunkSource().randomState();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
        {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++)
            {
                NoiseColumn column = generator.getBaseColumn(x, z, this, randomState);
                int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, this, randomState);
                for (int y = getMinY(); y < top; y++)
                {
                    chunk.setBlockState(cursor.set(x, y, z), column.getBlock(y));
                }
            }
        }
        server.afterChunkGenerated(this, chunk);
    }

    @Override
    public List<ServerPlayer> players()
    {
        // Filters the server's whole player list on each call into a new unmodifiable list, where
        // Minecraft's level returns its own player list.
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    private ServerChunkCache chunkSource;
    private StructureManager structureManager;

    /** The generator gives the columns generateChunk lays: flat layers up to the sea level, the dimension's biome everywhere. */
    public ServerChunkCache getChunkSource()
    {
        if (chunkSource == null)
        {
            // Built on first call from the biome at the origin and the sea level, where
            // Minecraft's level gets its chunk source and generator when it is constructed.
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

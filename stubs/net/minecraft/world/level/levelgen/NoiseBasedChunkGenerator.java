// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The generator of the stand-in's levels; plain: no noise, the flat layers ServerLevel lays from its
 * columns (bedrock at the bottom, stone, three dirt layers, grass at the sea level).
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator
{
    private final int seaLevel;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, int seaLevel)
    {
        super(biomeSource);
        this.seaLevel = seaLevel;
    }

    @Override
    public int getSeaLevel()
    {
        return seaLevel;
    }

    private BlockState stateAt(int y, int minY)
    {
        return y > seaLevel ? Blocks.AIR.defaultBlockState()
                : y == minY ? Blocks.BEDROCK.defaultBlockState()
                : y < seaLevel - 3 ? Blocks.STONE.defaultBlockState()
                : y < seaLevel ? Blocks.DIRT.defaultBlockState()
                : Blocks.GRASS_BLOCK.defaultBlockState();
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState)
    {
        return Math.max(heightAccessor.getMinY(), Math.min(seaLevel + 1, heightAccessor.getMinY() + heightAccessor.getHeight()));
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState)
    {
        BlockState[] states = new BlockState[heightAccessor.getHeight()];
        for (int i = 0; i < states.length; i++)
        {
            states[i] = stateAt(heightAccessor.getMinY() + i, heightAccessor.getMinY());
        }
        return new NoiseColumn(heightAccessor.getMinY(), states);
    }
}

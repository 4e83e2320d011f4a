// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Says what terrain and biomes a level's new chunks get, before any chunk is made. */
public abstract class ChunkGenerator
{
    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource)
    {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource()
    {
        return biomeSource;
    }

    public abstract int getSeaLevel();

    /** The height the heightmap of that kind would have in the column once generated. */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState);
}

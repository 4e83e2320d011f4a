// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome; in the stand-in only its generation settings (the placed features of each step). */
public final class Biome
{
    private final BiomeGenerationSettings generationSettings;

    public Biome(BiomeGenerationSettings generationSettings)
    {
        this.generationSettings = generationSettings;
    }

    public BiomeGenerationSettings getGenerationSettings()
    {
        return generationSettings;
    }

    /** The stand-in's biomes (plains, nether wastes, the end) are too warm for snow at any height. */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel)
    {
        return false;
    }
}

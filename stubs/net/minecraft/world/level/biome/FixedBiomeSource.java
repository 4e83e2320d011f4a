// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** One biome everywhere. */
public class FixedBiomeSource extends BiomeSource
{
    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome)
    {
        this.biome = biome;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler)
    {
        return biome;
    }
}

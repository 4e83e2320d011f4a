// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noises of a level's generator; the stand-in's flat generator uses none. */
public final class RandomState
{
    private final long seed;
    private final Climate.Sampler sampler = new Climate.Sampler();

    private RandomState(long seed)
    {
        this.seed = seed;
    }

    public static RandomState create(long seed)
    {
        return new RandomState(seed);
    }

    public Climate.Sampler sampler()
    {
        return sampler;
    }

    public long seed()
    {
        return seed;
    }
}

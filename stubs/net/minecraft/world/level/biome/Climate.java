// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

public final class Climate
{
    private Climate()
    {
    }

    /** Samples the climate noises; the stand-in's biome source needs none. */
    public static final class Sampler
    {
    }
}

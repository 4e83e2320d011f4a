// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A configured feature as a biome places it; plain: no placement modifiers, placed once at the origin the host gives. */
public final class PlacedFeature
{
    private final Placer placer;

    public <FC extends FeatureConfiguration> PlacedFeature(Feature<FC> feature, FC config)
    {
        this.placer = (level, generator, random, origin) -> feature.place(config, level, generator, random, origin);
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin)
    {
        return placer.place(level, generator, random, origin);
    }

    private interface Placer
    {
        boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
    }
}

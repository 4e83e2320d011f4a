// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A kind of world decoration, placed at an origin during chunk generation. */
public abstract class Feature<FC extends FeatureConfiguration>
{
    private final Codec<FC> configuredCodec;

    public Feature(Codec<FC> configuredCodec)
    {
        this.configuredCodec = configuredCodec;
    }

    /** The codec of this feature's configuration, as configured feature data files hold it. */
    public Codec<FC> configuredCodec()
    {
        return configuredCodec;
    }

    /** Returns whether anything was placed. */
    public abstract boolean place(FeaturePlaceContext<FC> context);

    public boolean place(FC config, WorldGenLevel level, ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin)
    {
        return place(new FeaturePlaceContext<>(level, chunkGenerator, random, origin, config));
    }
}

/*
 * Works out where a legacy structure (a LegacyBlockCollection plus its natural-generation
 * settings) goes in a modern world, and checks the ground it would land on. surfaceOrigin is the
 * main path. It centres the structure on the feature origin and builds a footprint of
 * baseline-layer columns. It then samples terrain heights for those columns and rejects uneven
 * ground. Finally it lets the placement factors and match factors weight every writable origin Y,
 * and draws one Y with a seeded random. The conformity checks and canWriteBounds test an origin
 * that has already been chosen, while oldStyleAverageSurfaceSample and
 * oldSelectiveSurfaceFootprint report height samples without choosing a Y. All state comes in per
 * call through the sampler interfaces and leaves through the result records; the class holds no
 * fields.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyRcInternalBlockPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyWorldgenPlacement {
    private LegacyWorldgenPlacement() {
    }

    /**
     * Same as the transform-aware overload with LegacyPlacementTransform.NONE, so the collection's
     * own width and length decide the shift.
     */
    public static BlockPos centeredOrigin(BlockPos surfaceOrigin, LegacyBlockCollection blockCollection) {
        return centeredOrigin(surfaceOrigin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Shifts the origin back by half the transformed width and length so the output footprint is
     * centred on it; Y is left unchanged. Unary minus applies before the division and Java
     * division truncates toward zero, so a transformed width of 5 and length of 4 give offset (-2,
     * 0, -2). The middle column of an odd width then lands on the input origin, and an even width
     * of 4 runs from -2 to +1 relative to it.
     */
    public static BlockPos centeredOrigin(BlockPos surfaceOrigin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        return surfaceOrigin.offset(
                -transform.outputWidth(blockCollection.width(), blockCollection.length()) / 2,
                0,
                -transform.outputLength(blockCollection.width(), blockCollection.length()) / 2);
    }

    /**
     * Convenience overload using sea level 63, placement seed 0 and no transform.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, 63, 0L, LegacyPlacementTransform.NONE);
    }

    /**
     * Adds sea level and placement seed, still with no transform.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, placementSeed, LegacyPlacementTransform.NONE);
    }

    /**
     * Passes a null block-state sampler, which makes selectPlacementY skip the match-factor
     * weighting entirely.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed,
            LegacyPlacementTransform transform) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, null, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, placementSeed, transform);
    }

    /**
     * Defaults to SurfaceFootprintMode.STRICT_FULL, under which the trigger chunk is never read.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            BlockStateSampler blockStateSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed,
            LegacyPlacementTransform transform) {
        return surfaceOrigin(featureOrigin, blockCollection, generationInfo, heightSampler, blockStateSampler, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, placementSeed, transform, SurfaceFootprintMode.STRICT_FULL, null);
    }

    /**
     * Returns one of four result kinds. A fallback means the placer is unsupported and carries the
     * centred origin with the input Y. A rejection has origin BlockPos.ZERO, so callers must test
     * rejected first. A fixed result is a non-surface Y drawn by selectPlacementY. A surface
     * result is a surface-adjusted Y plus the footprint stats and baseline. With unchanged inputs
     * and samplers, the same placementSeed gives the same Y, because the draw uses a RandomSource
     * seeded only from it.
     */
    public static SurfacePlacementResult surfaceOrigin(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            BlockStateSampler blockStateSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int maxSurfaceDelta,
            int seaLevel,
            long placementSeed,
            LegacyPlacementTransform transform,
            SurfaceFootprintMode footprintMode,
            ChunkPos triggerChunk) {
        BlockPos centeredOrigin = centeredOrigin(featureOrigin, blockCollection, transform);
        // The support test comes after centring, so even the fallback carries the centred X and Z
        // while keeping the feature origin's Y.
        if (!generationInfo.placementSupported()) {
            return SurfacePlacementResult.fallback(centeredOrigin, "legacy natural placer is not supported by the modern adapter");
        }
        // Which columns count depends on footprintMode; see placementFootprint. The footprint is
        // built even for non-surface placers, because directBaseY and the surface rays read the
        // stats derived from it.
        Footprint footprint = placementFootprint(blockCollection, generationInfo, transform, centeredOrigin, footprintMode, triggerChunk);
        // With no explicit placement factors, the top-level placement kind decides, matching the
        // default factor that selectPlacementY builds.
        boolean needsSurface = generationInfo.placementFactors().isEmpty()
                ? generationInfo.placementKind().surfaceBased()
                : generationInfo.placementFactors().stream().anyMatch(factor ->
                factor.kind().surfaceBased()
                        || factor.rays().stream().anyMatch(ray -> ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.AVERAGE
                        || ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.MATCHER));
        // A surface-based placement cannot take a height from no columns, so it is rejected here
        // with zero stats instead of reaching surfaceStats with an empty list.
        if (needsSurface && footprint.positions().isEmpty()) {
            return SurfacePlacementResult.rejected("legacy surface footprint was empty after source fallback", 0, 0, 0);
        }
        // Stats are still computed for non-surface placers whenever columns exist. An empty
        // footprint gets emptyStats, whose isEmpty flag makes directBaseY refuse any surface
        // factor.
        SurfaceStats surfaceStats = footprint.positions().isEmpty() ? SurfaceStats.emptyStats() : surfaceStats(footprint.positions(), centeredOrigin, heightSampler);
        if (needsSurface) {
            int effectiveMaxSurfaceDelta = effectiveMaxSurfaceDelta(maxSurfaceDelta);
            // The spread is the height difference across all footprint columns. For example,
            // heights from 64 to 69 give 5, which passes a maxSurfaceDelta of 5 and fails one of
            // 4. A negative configured delta acts as 0, so only perfectly flat ground passes then.
            int spread = surfaceStats.maxSurfaceY() - surfaceStats.minSurfaceY();
            if (spread > Math.max(0, effectiveMaxSurfaceDelta)) {
                return SurfacePlacementResult.rejected(
                        "legacy surface footprint height spread " + spread + " exceeds maxSurfaceDelta " + Math.max(0, effectiveMaxSurfaceDelta),
                        footprint.positions().size(),
                        surfaceStats.minSurfaceY(),
                        surfaceStats.maxSurfaceY());
            }
        }
        PlacementSelection selection = selectPlacementY(
                centeredOrigin,
                blockCollection,
                generationInfo,
                transform,
                footprint,
                surfaceStats,
                heightSampler,
                blockStateSampler,
                minBuildHeight,
                maxBuildHeightExclusive,
                seaLevel,
                placementSeed);
        // A rejected selection still reports the footprint size and surface range, so the caller
        // can see what ground was measured.
        if (selection.rejected()) {
            return SurfacePlacementResult.rejected(
                    selection.reason(),
                    footprint.positions().size(),
                    surfaceStats.minSurfaceY(),
                    surfaceStats.maxSurfaceY());
        }
        // Only Y comes from the selection; X and Z stay at the centred origin.
        BlockPos origin = new BlockPos(centeredOrigin.getX(), selection.originY(), centeredOrigin.getZ());
        // A selection counts as surface-adjusted when any factor used a surface kind or an AVERAGE
        // or MATCHER ray. Otherwise the result is reported as fixed, with its min and max surface
        // Y both set to the chosen Y.
        if (!selection.surfaceAdjusted()) {
            return SurfacePlacementResult.fixed(origin, generationInfo.placementKind(), generationInfo.minYOffset(), generationInfo.maxYOffset(), selection.reason());
        }
        // The baseline reported here is the one selectPlacementY kept, which is the last factor's
        // clamped baseline.
        return SurfacePlacementResult.surface(origin, footprint.positions().size(), surfaceStats.minSurfaceY(), surfaceStats.maxSurfaceY(), selection.baseline(), footprint.sourceExpressionSupported());
    }

    /**
     * Recreates a sampled spread check for placers whose surface ray kind is AVERAGE. It measures
     * a random subset of the strict footprint's columns and compares their height spread with
     * maxSurfaceDelta, without choosing a Y. Any other ray kind gives an unsupported result, and
     * an empty footprint or an empty sample gives a rejection.
     */
    public static OldSurfaceSampleResult oldStyleAverageSurfaceSample(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int maxSurfaceDelta,
            long placementSeed,
            LegacyPlacementTransform transform) {
        if (generationInfo.surfaceRayKind() != LegacyNaturalGenerationInfo.SurfaceRayKind.AVERAGE) {
            return OldSurfaceSampleResult.unsupported("legacy placement does not use an average surface ray");
        }
        BlockPos centeredOrigin = centeredOrigin(featureOrigin, blockCollection, transform);
        // Uses the strict footprint, including its every-column fallback for a blank source
        // expression; no trigger chunk narrows it here.
        Footprint footprint = placementFootprint(blockCollection, generationInfo, transform);
        int sourcePositions = footprint.positions().size();
        if (sourcePositions <= 0) {
            return OldSurfaceSampleResult.rejected(0, 0, 0, 0, effectiveMaxSurfaceDelta(maxSurfaceDelta), "legacy sampled average surface footprint was empty");
        }
        // Footprints under 256 columns are measured in full. Larger ones keep each column with
        // probability (256 / n)^0.7; for example, 1024 columns give 0.25^0.7 ≈ 0.38, so about 388
        // columns are expected.
        double samples = sourcePositions < 256 ? 1.0D : Math.pow(256.0D / sourcePositions, 0.7D);
        // Seeded from placementSeed XOR a fixed constant, so the same seed and footprint always
        // pick the same columns. selectPlacementY uses a different constant, so its stream stays
        // separate from this one.
        RandomSource random = RandomSource.create(placementSeed ^ 0x52435F3131325FL);
        int sampled = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (LocalColumn localColumn : footprint.positions()) {
            // No random number is drawn when samples is 1, so full sampling consumes nothing from
            // the stream.
            if (samples < 1.0D && random.nextDouble() >= samples) {
                continue;
            }
            int surfaceY = heightSampler.height(centeredOrigin.getX() + localColumn.x(), centeredOrigin.getZ() + localColumn.z());
            sampled++;
            minY = Math.min(minY, surfaceY);
            maxY = Math.max(maxY, surfaceY);
        }
        int allowedSpread = effectiveMaxSurfaceDelta(maxSurfaceDelta);
        // Reached when the probability test skips every column, which a large footprint with an
        // unlucky seed can produce.
        if (sampled <= 0) {
            return OldSurfaceSampleResult.rejected(sourcePositions, 0, 0, 0, allowedSpread, "legacy sampled average surface selected no columns");
        }
        int spread = maxY - minY;
        if (spread > Math.max(0, allowedSpread)) {
            return OldSurfaceSampleResult.rejected(
                    sourcePositions,
                    sampled,
                    minY,
                    maxY,
                    allowedSpread,
                    "legacy sampled average surface spread " + spread + " exceeds maxSurfaceDelta " + Math.max(0, allowedSpread));
        }
        return OldSurfaceSampleResult.passed(sourcePositions, sampled, minY, maxY, allowedSpread);
    }

    /**
     * Samples the whole selective footprint, then the part of it whose world columns fall inside
     * safeChunk. An unsupported expression makes both samples unsupported and sets
     * safeSurfaceFallback. When no column lies in safeChunk, including when safeChunk is null, the
     * safe sample is an empty, non-passing result and safeSurfaceFallback is set, so
     * effectiveSurface reports the full sample instead.
     */
    public static OldSelectiveSurfaceResult oldSelectiveSurfaceFootprint(
            BlockPos featureOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            int maxSurfaceDelta,
            LegacyPlacementTransform transform,
            ChunkPos safeChunk) {
        BlockPos centeredOrigin = centeredOrigin(featureOrigin, blockCollection, transform);
        Footprint surface = oldSelectiveSurfaceFootprint(blockCollection, generationInfo, transform);
        int allowedSpread = effectiveMaxSurfaceDelta(maxSurfaceDelta);
        // The reason passed in is only used by the unsupported branch of surfaceFootprintSample,
        // which is why it is blank for a supported expression.
        SurfaceFootprintSample surfaceSample = surfaceFootprintSample(
                surface,
                centeredOrigin,
                heightSampler,
                allowedSpread,
                surface.sourceExpressionSupported() ? "" : "unsupported legacy SelectivePlacer source expression");
        if (!surface.sourceExpressionSupported()) {
            // In this branch the full sample is itself unsupported, because surfaceFootprintSample
            // checks support before anything else.
            return new OldSelectiveSurfaceResult(
                    surfaceSample,
                    SurfaceFootprintSample.unsupported(allowedSpread, "unsupported legacy SelectivePlacer source expression"),
                    true);
        }
        List<LocalColumn> safeColumns = columnsInsideChunk(surface, centeredOrigin, safeChunk);
        boolean safeFallback = safeColumns.isEmpty();
        SurfaceFootprintSample safeSample = safeFallback
                ? SurfaceFootprintSample.empty(allowedSpread, "old safeSurface proxy was empty; legacy placer would fall back to full surface")
                : surfaceFootprintSample(new Footprint(safeColumns, true), centeredOrigin, heightSampler, allowedSpread, "");
        return new OldSelectiveSurfaceResult(surfaceSample, safeSample, safeFallback);
    }

    /**
     * Clamps a negative configured delta to 0, so -3 becomes 0 and 7 stays 7.
     */
    private static int effectiveMaxSurfaceDelta(int configuredMaxSurfaceDelta) {
        return Math.max(0, configuredMaxSurfaceDelta);
    }

    /**
     * Computes a mean height with outliers removed. It takes the plain mean, then the mean
     * absolute deviation, then averages only the heights within twice that deviation of the mean.
     * For heights 64, 64, 64, 64 and 90, the mean is 69.2 and the deviations average 8.32, so the
     * limit is 16.64. The value 90 is off by 20.8 and is dropped, giving 64. The footprint must
     * not be empty; surfaceLine checks this before calling.
     */
    private static int robustAverage(List<LocalColumn> footprint, BlockPos centeredOrigin, HeightSampler heightSampler) {
        double average = 0.0D;
        int[] values = new int[footprint.size()];
        for (int i = 0; i < footprint.size(); i++) {
            LocalColumn localColumn = footprint.get(i);
            values[i] = heightSampler.height(centeredOrigin.getX() + localColumn.x(), centeredOrigin.getZ() + localColumn.z());
            average += values[i];
        }
        average /= values.length;

        double averageDistance = 0.0D;
        for (int value : values) {
            averageDistance += Math.abs(value - average);
        }
        averageDistance /= values.length;

        double filteredAverage = 0.0D;
        int ignored = 0;
        for (int value : values) {
            if (Math.abs(value - average) <= averageDistance * 2.0D) {
                filteredAverage += value;
            } else {
                ignored++;
            }
        }

        int remaining = values.length - ignored;
        // If no value survives the filter, the rounded plain mean is returned; otherwise the
        // filtered mean is rounded half up.
        return remaining > 0 ? (int) Math.round(filteredAverage / remaining) : Math.round((float) average);
    }

    /**
     * Footprint with no transform.
     */
    public static Footprint footprint(LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo) {
        return footprint(blockCollection, generationInfo, LegacyPlacementTransform.NONE);
    }

    /**
     * Collects the columns of the clamped baseline layer whose block is a footprint source, mapped
     * through the transform into output-local X and Z. The LinkedHashSet drops duplicate columns
     * but keeps the z-outer, x-inner scan order, and that order fixes which columns later random
     * sampling sees. The baseline is clamped into 0..height-1, so baseline 12 on a 10-high
     * collection reads layer 9.
     */
    public static Footprint footprint(LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo, LegacyPlacementTransform transform) {
        int safeBaseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
        String sourceExpression = generationInfo.sourceExpression();
        // The supported flag is only reported; the columns below are chosen by isFootprintSource
        // whatever the expression says. The strings are compared after normalize, which keeps
        // inner spaces, so the bracketed form must be spaced exactly as written.
        boolean supportedExpression = sourceExpression.isBlank()
                || "!air".equals(normalize(sourceExpression))
                || "!(air | reccomplex:generic_space)".equals(normalize(sourceExpression));
        Set<LocalColumn> positions = new LinkedHashSet<>();
        for (int z = 0; z < blockCollection.length(); z++) {
            for (int x = 0; x < blockCollection.width(); x++) {
                int index = blockCollection.index(x, safeBaseline, z);
                LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(index);
                if (isFootprintSource(mapping.blockId())) {
                    BlockPos transformed = transform.local(new BlockPos(x, safeBaseline, z), blockCollection.width(), blockCollection.length());
                    positions.add(new LocalColumn(transformed.getX(), transformed.getZ()));
                }
            }
        }
        return new Footprint(new ArrayList<>(positions), supportedExpression);
    }

    /**
     * Footprint for oldStyleAverageSurfaceSample, which always uses the strict one.
     */
    private static Footprint placementFootprint(
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform) {
        return strictPlacementFootprint(blockCollection, generationInfo, transform);
    }

    /**
     * Picks the footprint for surfaceOrigin, treating a null mode as STRICT_FULL. In
     * COMPATIBLE_TRIGGER_CHUNK mode with a supported selective expression, the selective footprint
     * is narrowed to the columns inside triggerChunk. If none fall inside, or triggerChunk is
     * null, the whole selective footprint is used. An unsupported selective expression drops
     * through to the strict footprint.
     */
    private static Footprint placementFootprint(
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            BlockPos centeredOrigin,
            SurfaceFootprintMode footprintMode,
            ChunkPos triggerChunk) {
        SurfaceFootprintMode mode = footprintMode == null ? SurfaceFootprintMode.STRICT_FULL : footprintMode;
        if (mode == SurfaceFootprintMode.COMPATIBLE_TRIGGER_CHUNK) {
            Footprint oldSelective = oldSelectiveSurfaceFootprint(blockCollection, generationInfo, transform);
            if (oldSelective.sourceExpressionSupported()) {
                List<LocalColumn> triggerColumns = columnsInsideChunk(oldSelective, centeredOrigin, triggerChunk);
                if (!triggerColumns.isEmpty()) {
                    return new Footprint(triggerColumns, true);
                }
                return oldSelective;
            }
        }
        return strictPlacementFootprint(blockCollection, generationInfo, transform);
    }

    /**
     * Calls footprint, with one fallback: when no baseline block qualifies and the source
     * expression is blank, every column of the baseline layer counts and is marked supported. With
     * a non-blank expression an empty footprint is returned as it is, and surfaceOrigin then
     * rejects it for surface placers.
     */
    private static Footprint strictPlacementFootprint(
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform) {
        Footprint footprint = footprint(blockCollection, generationInfo, transform);
        if (footprint.positions().isEmpty() && generationInfo.sourceExpression().isBlank()) {
            Set<LocalColumn> positions = new LinkedHashSet<>();
            int safeBaseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
            for (int z = 0; z < blockCollection.length(); z++) {
                for (int x = 0; x < blockCollection.width(); x++) {
                    BlockPos transformed = transform.local(new BlockPos(x, safeBaseline, z), blockCollection.width(), blockCollection.length());
                    positions.add(new LocalColumn(transformed.getX(), transformed.getZ()));
                }
            }
            return new Footprint(new ArrayList<>(positions), true);
        }
        return footprint;
    }

    /**
     * Keeps the footprint columns whose world column lies in chunk; any null argument gives an
     * empty list. Chunks span 16 blocks per axis, and floorDiv gives the right chunk for negative
     * coordinates: world X -1 is in chunk -1, where plain division would give 0.
     */
    private static List<LocalColumn> columnsInsideChunk(Footprint footprint, BlockPos centeredOrigin, ChunkPos chunk) {
        if (footprint == null || centeredOrigin == null || chunk == null) {
            return List.of();
        }
        List<LocalColumn> columns = new ArrayList<>();
        for (LocalColumn column : footprint.positions()) {
            int worldX = centeredOrigin.getX() + column.x();
            int worldZ = centeredOrigin.getZ() + column.z();
            if (Math.floorDiv(worldX, 16) == chunk.x() && Math.floorDiv(worldZ, 16) == chunk.z()) {
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Runs the same baseline scan as footprint, but tests each block with
     * matchesOldSelectiveSource. An unsupported expression scans nothing and returns an empty
     * footprint flagged false. A blank expression matches every block, air included, so the
     * footprint then covers every column.
     */
    private static Footprint oldSelectiveSurfaceFootprint(
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform) {
        int safeBaseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));
        String sourceExpression = generationInfo.sourceExpression();
        boolean supportedExpression = supportsOldSelectiveSource(sourceExpression);
        Set<LocalColumn> positions = new LinkedHashSet<>();
        if (supportedExpression) {
            for (int z = 0; z < blockCollection.length(); z++) {
                for (int x = 0; x < blockCollection.width(); x++) {
                    int index = blockCollection.index(x, safeBaseline, z);
                    LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(index);
                    if (matchesOldSelectiveSource(sourceExpression, mapping.blockId(), blockCollection.metadataAt(index))) {
                        BlockPos transformed = transform.local(new BlockPos(x, safeBaseline, z), blockCollection.width(), blockCollection.length());
                        positions.add(new LocalColumn(transformed.getX(), transformed.getZ()));
                    }
                }
            }
        }
        return new Footprint(new ArrayList<>(positions), supportedExpression);
    }

    /**
     * Checks support, then emptiness, then spread, in that order. An empty but supported footprint
     * is rejected with zero counts rather than passed.
     */
    private static SurfaceFootprintSample surfaceFootprintSample(
            Footprint footprint,
            BlockPos centeredOrigin,
            HeightSampler heightSampler,
            int allowedSpread,
            String unsupportedReason) {
        if (!footprint.sourceExpressionSupported()) {
            return SurfaceFootprintSample.unsupported(allowedSpread, unsupportedReason);
        }
        if (footprint.positions().isEmpty()) {
            return SurfaceFootprintSample.rejected(0, 0, 0, allowedSpread, "surface footprint was empty");
        }
        SurfaceStats stats = surfaceStats(footprint.positions(), centeredOrigin, heightSampler);
        int spread = stats.maxSurfaceY() - stats.minSurfaceY();
        if (spread > Math.max(0, allowedSpread)) {
            return SurfaceFootprintSample.rejected(
                    footprint.positions().size(),
                    stats.minSurfaceY(),
                    stats.maxSurfaceY(),
                    allowedSpread,
                    "surface spread " + spread + " exceeds maxSurfaceDelta " + Math.max(0, allowedSpread));
        }
        return SurfaceFootprintSample.passed(
                footprint.positions().size(),
                stats.minSurfaceY(),
                stats.maxSurfaceY(),
                allowedSpread);
    }

    /**
     * Builds one slot per candidate origin Y, from minBuildHeight up to maxBuildHeightExclusive
     * minus the structure height, so the top layer still fits. Every slot starts allowed with
     * weight 1. Each placement factor, then each supported match factor, either disallows a slot
     * for good or multiplies its weight. One allowed slot is then drawn with probability
     * proportional to its weight. With limits -64 and 320 and a 20-high structure, the candidates
     * run from -64 to 300, which is 365 slots.
     */
    private static PlacementSelection selectPlacementY(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            BlockStateSampler blockStateSampler,
            int minBuildHeight,
            int maxBuildHeightExclusive,
            int seaLevel,
            long placementSeed) {
        int minOriginY = minBuildHeight;
        int maxOriginY = maxBuildHeightExclusive - blockCollection.height();
        // Reached when the structure is taller than the whole build range, for example 400 blocks
        // in a 384-high world.
        if (maxOriginY < minOriginY) {
            return PlacementSelection.rejected("legacy structure is taller than the writable build height");
        }

        int count = maxOriginY - minOriginY + 1;
        boolean[] allowed = new boolean[count];
        double[] weights = new double[count];
        Arrays.fill(allowed, true);
        Arrays.fill(weights, 1.0D);
        boolean surfaceAdjusted = false;
        int baseline = Math.max(0, Math.min(generationInfo.baseline(), blockCollection.height() - 1));

        // With no explicit factors, a single ray-less factor is built from the top-level settings,
        // so evaluatePlacementFactor takes its direct-range branch.
        List<LegacyNaturalGenerationInfo.PlacementFactor> factors = generationInfo.placementFactors().isEmpty()
                ? List.of(new LegacyNaturalGenerationInfo.PlacementFactor(
                1.0D,
                generationInfo.placementKind(),
                generationInfo.baseline(),
                generationInfo.minYOffset(),
                generationInfo.maxYOffset(),
                generationInfo.surfaceRayKind(),
                generationInfo.surfaceDestExpression(),
                List.of()))
                : generationInfo.placementFactors();
        for (LegacyNaturalGenerationInfo.PlacementFactor factor : factors) {
            FactorSelection selection = evaluatePlacementFactor(
                    factor,
                    centeredOrigin,
                    blockCollection,
                    footprint,
                    surfaceStats,
                    heightSampler,
                    minOriginY,
                    maxOriginY,
                    seaLevel);
            // One rejecting factor rejects the whole selection, and later factors are not
            // evaluated.
            if (selection.rejected()) {
                return PlacementSelection.rejected(selection.reason());
            }
            surfaceAdjusted |= selection.surfaceAdjusted();
            // The baseline that is finally reported is the last factor's, clamped into the
            // structure's height.
            baseline = Math.max(0, Math.min(factor.baseline(), blockCollection.height() - 1));
            for (int y = minOriginY; y <= maxOriginY; y++) {
                int index = y - minOriginY;
                double weight = selection.weight(y);
                // A zero or negative factor weight disallows the slot for good; later factors
                // cannot turn it back on, and its stored weight is simply ignored from then on.
                if (weight <= 0.0D) {
                    allowed[index] = false;
                } else if (allowed[index]) {
                    weights[index] *= weight;
                }
            }
        }

        // Match factors need real block states, so they are skipped when no block-state sampler
        // was given.
        if (blockStateSampler != null) {
            applyMatchFactors(centeredOrigin, blockCollection, generationInfo, transform, blockStateSampler, minOriginY, maxOriginY, allowed, weights);
        }

        double totalWeight = 0.0D;
        for (int i = 0; i < count; i++) {
            if (allowed[i] && weights[i] > 0.0D) {
                totalWeight += weights[i];
            }
        }
        // A zero total means no slot is both allowed and positively weighted.
        if (totalWeight <= 0.0D) {
            return PlacementSelection.rejected("legacy generic placer found no supported candidate Y lines");
        }

        // Weighted random pick over the remaining candidate Y lines
        RandomSource random = RandomSource.create(placementSeed ^ 0x52435F504C414345L);
        // For example, two live slots weighted 1 and 3 give a total of 4. A draw of 0.5 becomes 2;
        // subtracting 1 leaves 1, and subtracting 3 leaves -2, so the second slot is chosen.
        // Disallowed slots are skipped without using up any of the draw.
        double selected = random.nextDouble() * totalWeight;
        String fixedReason = fixedPlacementReason(generationInfo);
        for (int i = 0; i < count; i++) {
            if (!allowed[i] || weights[i] <= 0.0D) {
                continue;
            }
            selected -= weights[i];
            if (selected <= 0.0D) {
                return PlacementSelection.accepted(minOriginY + i, surfaceAdjusted, baseline, surfaceAdjusted ? "" : fixedReason);
            }
        }
        // Reached only if the running subtraction stays above zero through every live slot.
        return PlacementSelection.accepted(maxOriginY, surfaceAdjusted, baseline, surfaceAdjusted ? "" : fixedReason);
    }

    /**
     * The placer preset is compared after trimming and lowercasing.
     */
    private static String fixedPlacementReason(LegacyNaturalGenerationInfo generationInfo) {
        if ("nether_surface".equals(normalize(generationInfo.placerPreset()))) {
            return "legacy nether_surface generic placer";
        }
        return "legacy fixed-height generic placer";
    }

    /**
     * Turns one factor into weighted Y ranges. Without rays it makes one range of weight 1 around
     * the base Y from directBaseY, offset by the factor's min and max Y offsets. With rays it
     * walks them in order, each ray moving a cursor. Every ray that has a weight adds the range it
     * swept, with weight max(0, weight)^priority. If no ray has a weight, only the cursor's final
     * line is allowed.
     */
    private static FactorSelection evaluatePlacementFactor(
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            int minOriginY,
            int maxOriginY,
            int seaLevel) {
        if (factor.rays().isEmpty()) {
            int baseY = directBaseY(factor, surfaceStats, minOriginY, maxOriginY, seaLevel);
            // directBaseY returns Integer.MIN_VALUE both for a surface kind with no stats and for
            // a kind it does not handle.
            if (baseY == Integer.MIN_VALUE) {
                return FactorSelection.rejected("legacy surface factor had no footprint");
            }
            // For example, base Y 70 with offsets -5 and 3 allows 65 to 73, which ofRange then
            // clips to the candidate range.
            return FactorSelection.ofRange(baseY + factor.minYOffset(), baseY + factor.maxYOffset(), minOriginY, maxOriginY, 1.0D, factor.kind().surfaceBased());
        }

        // The cursor starts at the highest candidate origin Y, so MOVE and DYNAMIC_MOVE rays count
        // from there until an absolute ray resets it.
        int pos = maxOriginY;
        List<WeightedRange> ranges = new ArrayList<>();
        boolean surfaceAdjusted = false;
        for (LegacyNaturalGenerationInfo.LimitRay ray : factor.rays()) {
            int before = pos;
            Integer cast = castRay(ray, factor, centeredOrigin, blockCollection, footprint, surfaceStats, heightSampler, pos, minOriginY, maxOriginY, seaLevel);
            if (cast == null) {
                return FactorSelection.rejected("legacy generic placer ray could not find a supported Y line");
            }
            // Each ray's result is clamped into the candidate range before the next ray moves from
            // it.
            pos = Math.max(minOriginY, Math.min(cast, maxOriginY));
            surfaceAdjusted |= ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.AVERAGE
                    || ray.rayKind() == LegacyNaturalGenerationInfo.RayKind.MATCHER;
            // For example, a SEA_LEVEL dynamic ray without weight sets the cursor to 63. A MOVE of
            // -10 with weight 2 then takes it to 53 and, at priority 1, adds range 53..63 with
            // weight 2. A negative weight counts as 0 before being raised to the priority.
            if (ray.weight() != null) {
                double weight = Math.pow(Math.max(0.0D, ray.weight()), factor.priority());
                ranges.add(new WeightedRange(Math.min(before, pos), Math.max(before, pos), weight));
            }
        }
        if (ranges.isEmpty()) {
            ranges.add(new WeightedRange(pos, pos, 1.0D));
        }
        return new FactorSelection(ranges, false, "", surfaceAdjusted);
    }

    /**
     * Returns the ray's target origin Y, or null when its dynamic position is not handled for that
     * ray kind. DYNAMIC rays are absolute: the bottom candidate, sea level, or one below the top
     * candidate. DYNAMIC_MOVE and MOVE are relative to currentY; for example, STRUCTURE_HEIGHT
     * upward on a 12-high structure adds 12. AVERAGE and MATCHER place the structure so its
     * baseline sits on the footprint surface.
     */
    private static Integer castRay(
            LegacyNaturalGenerationInfo.LimitRay ray,
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            Footprint footprint,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            int currentY,
            int minOriginY,
            int maxOriginY,
            int seaLevel) {
        return switch (ray.rayKind()) {
            case DYNAMIC -> switch (ray.dynamicPosition()) {
                case BEDROCK -> minOriginY;
                case SEA_LEVEL -> seaLevel;
                case WORLD_HEIGHT -> maxOriginY - 1;
                default -> null;
            };
            case DYNAMIC_MOVE -> switch (ray.dynamicPosition()) {
                case STRUCTURE_HEIGHT -> currentY + (ray.up() ? blockCollection.height() : -blockCollection.height());
                default -> null;
            };
            case MOVE -> currentY + ray.distance();
            case AVERAGE -> surfaceLine(centeredOrigin, footprint, factor, surfaceStats, heightSampler, true);
            case MATCHER -> surfaceLine(centeredOrigin, footprint, factor, surfaceStats, heightSampler, false);
        };
    }

    /**
     * Returns the origin Y that puts the factor's baseline layer at the footprint's surface
     * height, so surface 70 with baseline 3 gives 67. AVERAGE uses robustAverage, which samples
     * the heights again; MATCHER uses the mean of the precomputed stats. The baseline here is only
     * floored at 0, not capped at the structure height. An empty footprint gives null, which
     * rejects the factor.
     */
    private static Integer surfaceLine(
            BlockPos centeredOrigin,
            Footprint footprint,
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            SurfaceStats surfaceStats,
            HeightSampler heightSampler,
            boolean robust) {
        if (footprint.positions().isEmpty()) {
            return null;
        }
        int safeBaseline = Math.max(0, factor.baseline());
        int surfaceY = robust
                ? robustAverage(footprint.positions(), centeredOrigin, heightSampler)
                : Math.round((float) surfaceStats.totalSurfaceY() / footprint.positions().size());
        return surfaceY - safeBaseline;
    }

    /**
     * Gives an absolute base Y for each factor kind: the bottom candidate, sea level, one below
     * the top candidate, or, for the three surface kinds, the rounded mean surface height minus
     * the baseline. Integer.MIN_VALUE marks a surface kind with empty stats, and also any other
     * kind.
     */
    private static int directBaseY(
            LegacyNaturalGenerationInfo.PlacementFactor factor,
            SurfaceStats surfaceStats,
            int minOriginY,
            int maxOriginY,
            int seaLevel) {
        return switch (factor.kind()) {
            case BEDROCK -> minOriginY;
            case SEA_LEVEL -> seaLevel;
            case WORLD_HEIGHT -> maxOriginY - 1;
            case SURFACE, UNDERWATER_FLOOR, LIQUID_SURFACE -> surfaceStats.isEmpty()
                    ? Integer.MIN_VALUE
                    : surfaceStats.averageSurfaceY() - Math.max(0, factor.baseline());
            default -> Integer.MIN_VALUE;
        };
    }

    /**
     * Applies every supported match factor to each still-allowed candidate Y. Unsupported factors
     * are skipped silently here, whereas surfaceConformity reports them. A failing candidate is
     * disallowed. A passing one has its weight multiplied by its match fraction raised to the
     * factor's priority, so 0.75 at priority 2 multiplies it by 0.5625.
     */
    private static void applyMatchFactors(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            int minOriginY,
            int maxOriginY,
            boolean[] allowed,
            double[] weights) {
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            if (!supportsMatchFactor(factor)) {
                continue;
            }
            // Clamped into 0..1, so a configured 1.5 behaves as 1 and tolerates no mismatch.
            double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
            for (int y = minOriginY; y <= maxOriginY; y++) {
                int index = y - minOriginY;
                if (!allowed[index]) {
                    continue;
                }
                MatchWeight matchWeight = matchWeight(centeredOrigin, blockCollection, transform, blockStateSampler, y, factor, requiredConformity);
                if (!matchWeight.passes()) {
                    allowed[index] = false;
                } else {
                    weights[index] *= Math.pow(matchWeight.weight(), factor.priority());
                }
            }
        }
    }

    /**
     * Tests one candidate origin Y against one match factor. Every collection block that matches
     * the source expression is transformed, placed at that Y, and its world block state checked
     * against the destination expression. It fails as soon as mismatches exceed floor(sources × (1
     * - requiredConformity)); for example, 8 sources at 0.75 allow 2 mismatches and fail on the
     * third. On success the weight is matched / sources, so 6 of 8 gives 0.75; with no source
     * blocks it passes with weight 1.
     */
    private static MatchWeight matchWeight(
            BlockPos centeredOrigin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            int originY,
            LegacyNaturalGenerationInfo.MatchFactor factor,
            double requiredConformity) {
        int sourcePositions = 0;
        int matched = 0;
        int failChances = -1;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }
            // A failChances of -1 means the budget is not computed yet. The full source count,
            // which is a second scan of the collection, is only taken once the first source block
            // appears.
            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }
            BlockPos local = transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length());
            BlockPos target = new BlockPos(centeredOrigin.getX() + local.getX(), originY + local.getY(), centeredOrigin.getZ() + local.getZ());
            if (matchesMatchDestination(factor.destExpression(), blockStateSampler.blockState(target))) {
                matched++;
            } else {
                if (--failChances < 0) {
                    return new MatchWeight(false, 0.0D);
                }
            }
        }
        return sourcePositions == 0 ? new MatchWeight(true, 1.0D) : new MatchWeight(true, matched / (double) sourcePositions);
    }

    /**
     * Samples each column's height once, relative to the centred origin, and keeps the min, max,
     * sum and rounded mean. The list must not be empty, since the mean divides by its size; every
     * caller checks this first.
     */
    private static SurfaceStats surfaceStats(List<LocalColumn> footprint, BlockPos centeredOrigin, HeightSampler heightSampler) {
        int minSurfaceY = Integer.MAX_VALUE;
        int maxSurfaceY = Integer.MIN_VALUE;
        long totalSurfaceY = 0L;
        for (LocalColumn localColumn : footprint) {
            int worldX = centeredOrigin.getX() + localColumn.x();
            int worldZ = centeredOrigin.getZ() + localColumn.z();
            int surfaceY = heightSampler.height(worldX, worldZ);
            minSurfaceY = Math.min(minSurfaceY, surfaceY);
            maxSurfaceY = Math.max(maxSurfaceY, surfaceY);
            totalSurfaceY += surfaceY;
        }
        return new SurfaceStats(false, minSurfaceY, maxSurfaceY, totalSurfaceY, Math.round((float) totalSurfaceY / footprint.size()));
    }

    /**
     * Block-state conformity with no transform.
     */
    public static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            BlockStateSampler blockStateSampler) {
        return surfaceConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, blockStateSampler);
    }

    /**
     * Liquid-only conformity with no transform.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LiquidSampler liquidSampler) {
        return surfaceConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, liquidSampler);
    }

    /**
     * Checks a chosen origin against each match factor using only a liquid test, and passes at
     * once when there are no factors. At the first factor whose source is unsupported, or whose
     * destination is not !is:liquid, it passes with supported false and stops testing. The first
     * factor that fails makes it return that rejection. Otherwise it passes with source and match
     * counts summed over all factors, plus the last factor's clamped required conformity.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            LiquidSampler liquidSampler) {
        if (generationInfo.matchFactors().isEmpty()) {
            return ConformityResult.pass(true, "no legacy match factor", 0, 0, generationInfo.requiredConformity());
        }
        int totalSources = 0;
        int totalMatched = 0;
        double lastRequiredConformity = generationInfo.requiredConformity();
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            if (!supportsMatchSource(factor.sourceExpression()) || !"!is:liquid".equals(normalizeExpression(factor.destExpression()))) {
                return ConformityResult.pass(false,
                        "unsupported legacy match factor source='" + factor.sourceExpression() + "' dest='" + factor.destExpression() + "'",
                        0,
                        0,
                        factor.requiredConformity());
            }
            ConformityResult result = surfaceConformity(origin, blockCollection, transform, liquidSampler, factor);
            if (!result.passes()) {
                return result;
            }
            totalSources += result.sourcePositions();
            totalMatched += result.matchedPositions();
            lastRequiredConformity = result.requiredConformity();
        }
        return ConformityResult.pass(true, "", totalSources, totalMatched, lastRequiredConformity);
    }

    /**
     * Tests one factor against the liquid sampler: a source block matches when its transformed
     * world position is not liquid. It uses the same mismatch budget as matchWeight, so 4 sources
     * at 0.5 tolerate 2 liquid positions and reject on the third.
     */
    private static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            LiquidSampler liquidSampler,
            LegacyNaturalGenerationInfo.MatchFactor factor) {
        int sourcePositions = 0;
        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
        int failChances = -1;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }
            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }
            BlockPos target = origin.offset(transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length()));
            if (!liquidSampler.isLiquid(target)) {
                matched++;
            } else if (--failChances < 0) {
                return ConformityResult.reject(true,
                        "legacy match factor rejected terrain for dest '" + factor.destExpression() + "'",
                        sourcePositions,
                        matched,
                        requiredConformity);
            }
        }
        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy match factor had no source positions", 0, 0, requiredConformity);
        }
        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * Aggregates the same way as the liquid overload, but accepts every destination that
     * supportsMatchFactor allows and tests real block states.
     */
    static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler) {
        if (generationInfo.matchFactors().isEmpty()) {
            return ConformityResult.pass(true, "no legacy match factor", 0, 0, generationInfo.requiredConformity());
        }
        int totalSources = 0;
        int totalMatched = 0;
        double lastRequiredConformity = generationInfo.requiredConformity();
        for (LegacyNaturalGenerationInfo.MatchFactor factor : generationInfo.matchFactors()) {
            if (!supportsMatchFactor(factor)) {
                return ConformityResult.pass(false,
                        "unsupported legacy match factor source='" + factor.sourceExpression() + "' dest='" + factor.destExpression() + "'",
                        0,
                        0,
                        factor.requiredConformity());
            }
            ConformityResult result = surfaceConformity(origin, blockCollection, transform, blockStateSampler, factor);
            if (!result.passes()) {
                return result;
            }
            totalSources += result.sourcePositions();
            totalMatched += result.matchedPositions();
            lastRequiredConformity = result.requiredConformity();
        }
        return ConformityResult.pass(true, "", totalSources, totalMatched, lastRequiredConformity);
    }

    /**
     * Uses the same mismatch budget as matchWeight, but for a fixed origin. Targets are origin
     * offset by each source block's transformed local position, including its Y.
     */
    private static ConformityResult surfaceConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTransform transform,
            BlockStateSampler blockStateSampler,
            LegacyNaturalGenerationInfo.MatchFactor factor) {
        int sourcePositions = 0;
        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, factor.requiredConformity()));
        int failChances = -1;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            int metadata = blockCollection.metadataAt(i);
            if (!matchesMatchSource(factor.sourceExpression(), mapping.blockId(), metadata)) {
                continue;
            }
            if (failChances < 0) {
                sourcePositions = countMatchSourcePositions(blockCollection, factor.sourceExpression());
                failChances = (int) (sourcePositions * (1.0D - requiredConformity));
            }
            BlockPos target = origin.offset(transform.local(new BlockPos(blockCollection.x(i), blockCollection.y(i), blockCollection.z(i)), blockCollection.width(), blockCollection.length()));
            if (!matchesMatchDestination(factor.destExpression(), blockStateSampler.blockState(target))) {
                if (--failChances < 0) {
                    return ConformityResult.reject(true,
                            "legacy match factor rejected terrain for dest '" + factor.destExpression() + "'",
                            sourcePositions,
                            matched,
                            requiredConformity);
                }
            } else {
                matched++;
            }
        }
        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy match factor had no source positions", 0, 0, requiredConformity);
        }
        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * Applies only when the generation info excludes water biomes, passing otherwise, and uses no
     * transform.
     */
    public static ConformityResult waterSurfaceFootprintConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            HeightSampler heightSampler,
            LiquidSampler liquidSampler) {
        if (!generationInfo.waterBiomesExcluded()) {
            return ConformityResult.pass(true, "legacy generation metadata does not exclude water biomes", 0, 0, generationInfo.requiredConformity());
        }
        return waterSurfaceFootprintConformity(origin, blockCollection, generationInfo, LegacyPlacementTransform.NONE, heightSampler, liquidSampler);
    }

    /**
     * Checks that the surface block under each footprint column is not liquid. The strict
     * every-column fallback is not used, so an empty footprint passes with a note. A required
     * conformity of 0 or less is read as 1, which leaves a budget of zero, so any liquid column
     * rejects. A value of 0.75 over 8 columns tolerates 2.
     */
    public static ConformityResult waterSurfaceFootprintConformity(
            BlockPos origin,
            LegacyBlockCollection blockCollection,
            LegacyNaturalGenerationInfo generationInfo,
            LegacyPlacementTransform transform,
            HeightSampler heightSampler,
            LiquidSampler liquidSampler) {
        if (!generationInfo.waterBiomesExcluded()) {
            return ConformityResult.pass(true, "legacy generation metadata does not exclude water biomes", 0, 0, generationInfo.requiredConformity());
        }
        Footprint footprint = footprint(blockCollection, generationInfo, transform);
        int sourcePositions = footprint.positions().size();
        if (sourcePositions == 0) {
            return ConformityResult.pass(true, "legacy surface footprint had no source positions", 0, 0, generationInfo.requiredConformity());
        }
        int matched = 0;
        double requiredConformity = Math.max(0.0D, Math.min(1.0D, generationInfo.requiredConformity() > 0.0D ? generationInfo.requiredConformity() : 1.0D));
        int failChances = (int) (sourcePositions * (1.0D - requiredConformity));
        for (LocalColumn localColumn : footprint.positions()) {
            int worldX = origin.getX() + localColumn.x();
            int worldZ = origin.getZ() + localColumn.z();
            // The sampled height minus one is taken as the surface block, so a column whose height
            // is 64 tests Y 63.
            int surfaceBlockY = heightSampler.height(worldX, worldZ) - 1;
            if (!liquidSampler.isLiquid(new BlockPos(worldX, surfaceBlockY, worldZ))) {
                matched++;
            } else if (--failChances < 0) {
                return ConformityResult.reject(true,
                        "legacy water-biome exclusion rejected liquid surface footprint",
                        sourcePositions,
                        matched,
                        requiredConformity);
            }
        }
        return ConformityResult.pass(true, "", sourcePositions, matched, requiredConformity);
    }

    /**
     * canWriteBounds with no transform.
     */
    public static boolean canWriteBounds(WorldGenLevel level, BlockPos origin, LegacyBlockCollection blockCollection) {
        return canWriteBounds(level, origin, blockCollection, LegacyPlacementTransform.NONE);
    }

    /**
     * Checks the build-height range first, then asks the level whether seven points may be
     * written: the four bottom corners, two top corners and the centre of the transformed box.
     * Only these points are tested, not every block, and the && chain stops at the first refusal.
     * For example, origin (0, 64, 0) with output size 5 × 3 and height 10 gives a far corner of
     * (4, 73, 2) and a centre of (2, 69, 1).
     */
    public static boolean canWriteBounds(WorldGenLevel level, BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        if (!withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), origin, blockCollection)) {
            return false;
        }
        int outputWidth = transform.outputWidth(blockCollection.width(), blockCollection.length());
        int outputLength = transform.outputLength(blockCollection.width(), blockCollection.length());
        int maxX = origin.getX() + outputWidth - 1;
        int maxY = origin.getY() + blockCollection.height() - 1;
        int maxZ = origin.getZ() + outputLength - 1;
        BlockPos center = origin.offset(outputWidth / 2, blockCollection.height() / 2, outputLength / 2);
        return level.ensureCanWrite(origin)
                && level.ensureCanWrite(new BlockPos(maxX, origin.getY(), origin.getZ()))
                && level.ensureCanWrite(new BlockPos(origin.getX(), origin.getY(), maxZ))
                && level.ensureCanWrite(new BlockPos(maxX, origin.getY(), maxZ))
                && level.ensureCanWrite(new BlockPos(origin.getX(), maxY, origin.getZ()))
                && level.ensureCanWrite(new BlockPos(maxX, maxY, maxZ))
                && level.ensureCanWrite(center);
    }

    /**
     * True when the origin Y is at least the minimum and the top layer stays below the exclusive
     * maximum; limits -64 and 320 with height 20 allow origin Y up to 300.
     */
    public static boolean withinBuildHeight(int minBuildHeight, int maxBuildHeightExclusive, BlockPos origin, LegacyBlockCollection blockCollection) {
        int maxY = origin.getY() + blockCollection.height() - 1;
        return origin.getY() >= minBuildHeight && maxY < maxBuildHeightExclusive;
    }

    /**
     * Blank and air ids never count. An id that maps to an internal block counts only when that
     * block is generic_solid, and an id with no internal mapping counts.
     */
    private static boolean isFootprintSource(String legacyBlockId) {
        String normalized = normalize(legacyBlockId);
        if (normalized.isBlank() || "air".equals(normalized) || "minecraft:air".equals(normalized)) {
            return false;
        }
        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyBlockId)
                .map("reccomplex:generic_solid"::equals)
                .orElse(true);
    }

    /**
     * Lists the selective source expressions this code understands, spelled as normalizeExpression
     * leaves them: lowercased, with whitespace stripped. The blank expression is included.
     */
    private static boolean supportsOldSelectiveSource(String sourceExpression) {
        return switch (normalizeExpression(sourceExpression)) {
            case "", "!air", "!(air|reccomplex:generic_space)", "!(air|reccomplex:negativespace)",
                    "!(minecraft:air|reccomplex:generic_space)", "!(minecraft:air|reccomplex:negativespace)" -> true;
            default -> false;
        };
    }

    /**
     * The blank expression matches every block, air included. The others require a non-air id, and
     * all the bracketed forms also exclude ids mapping to generic_space. Metadata is not
     * consulted.
     */
    private static boolean matchesOldSelectiveSource(String sourceExpression, String legacyBlockId, int metadata) {
        return switch (normalizeExpression(sourceExpression)) {
            case "" -> true;
            case "!air" -> isNonAirLegacySource(legacyBlockId);
            case "!(air|reccomplex:generic_space)", "!(minecraft:air|reccomplex:generic_space)" ->
                    isNonAirLegacySource(legacyBlockId) && !isInternal(legacyBlockId, "reccomplex:generic_space");
            case "!(air|reccomplex:negativespace)", "!(minecraft:air|reccomplex:negativespace)" ->
                    isNonAirLegacySource(legacyBlockId) && !isInternal(legacyBlockId, "reccomplex:generic_space");
            default -> false;
        };
    }

    private static int countNonAirSourcePositions(LegacyBlockCollection blockCollection) {
        int count = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            if (isNonAirLegacySource(blockCollection.mappingAt(i).blockId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts every block in the collection that matches the source expression; this count sets the
     * size of the mismatch budget.
     */
    private static int countMatchSourcePositions(LegacyBlockCollection blockCollection, String sourceExpression) {
        int count = 0;
        for (int i = 0; i < blockCollection.size(); i++) {
            LegacyBlockCollection.LegacyBlockMappingEntry mapping = blockCollection.mappingAt(i);
            if (matchesMatchSource(sourceExpression, mapping.blockId(), blockCollection.metadataAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses the same air test as isFootprintSource, but internal ids get no special treatment.
     */
    private static boolean isNonAirLegacySource(String legacyBlockId) {
        String normalized = normalize(legacyBlockId);
        return !normalized.isBlank() && !"air".equals(normalized) && !"minecraft:air".equals(normalized);
    }

    /**
     * A factor is supported only when both its source and its destination expressions appear in
     * the lists below.
     */
    private static boolean supportsMatchFactor(LegacyNaturalGenerationInfo.MatchFactor factor) {
        return supportsMatchSource(factor.sourceExpression()) && supportsMatchDestination(factor.destExpression());
    }

    private static boolean supportsMatchSource(String sourceExpression) {
        return switch (normalizeExpression(sourceExpression)) {
            case "!air", "reccomplex:generic_solid&#0", "reccomplex:naturalfloor&#0",
                    "!(reccomplex:generic_solid|reccomplex:generic_space)",
                    "!(reccomplex:naturalfloor|reccomplex:negativespace)" -> true;
            default -> false;
        };
    }

    private static boolean supportsMatchDestination(String destExpression) {
        return switch (normalizeExpression(destExpression)) {
            case "!is:liquid", "air", "is:air", "minecraft:air", "netherrack", "minecraft:netherrack" -> true;
            default -> false;
        };
    }

    /**
     * Both generic_solid&#0 and naturalfloor&#0 select blocks whose internal id is generic_solid
     * with metadata 0. Both bracketed forms select blocks that map to neither generic_solid nor
     * generic_space, air included.
     */
    private static boolean matchesMatchSource(String sourceExpression, String legacyBlockId, int metadata) {
        return switch (normalizeExpression(sourceExpression)) {
            case "!air" -> isNonAirLegacySource(legacyBlockId);
            case "reccomplex:generic_solid&#0", "reccomplex:naturalfloor&#0" ->
                    isInternal(legacyBlockId, "reccomplex:generic_solid") && metadata == 0;
            case "!(reccomplex:generic_solid|reccomplex:generic_space)",
                    "!(reccomplex:naturalfloor|reccomplex:negativespace)" ->
                    !isInternal(legacyBlockId, "reccomplex:generic_solid") && !isInternal(legacyBlockId, "reccomplex:generic_space");
            default -> false;
        };
    }

    /**
     * !is:liquid holds for a state with an empty fluid state, so a waterlogged block fails it. The
     * air forms use isAir and the netherrack forms test the vanilla block. Any other expression
     * never matches.
     */
    private static boolean matchesMatchDestination(String destExpression, BlockState state) {
        return switch (normalizeExpression(destExpression)) {
            case "!is:liquid" -> state.getFluidState().isEmpty();
            case "air", "is:air", "minecraft:air" -> state.isAir();
            case "netherrack", "minecraft:netherrack" -> state.is(Blocks.NETHERRACK);
            default -> false;
        };
    }

    /**
     * True only when the policy maps the legacy id to exactly this internal id; an unmapped id
     * gives false.
     */
    private static boolean isInternal(String legacyBlockId, String internalId) {
        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyBlockId)
                .map(internalId::equals)
                .orElse(false);
    }

    /**
     * Strips all whitespace and rewrites "metadata=" as "#". " !( Air | RecComplex:Generic_Space )
     * " becomes "!(air|reccomplex:generic_space)", and "reccomplex:generic_solid&metadata=0"
     * becomes "reccomplex:generic_solid&#0".
     */
    private static String normalizeExpression(String value) {
        return normalize(value).replaceAll("\\s+", "").replace("metadata=", "#");
    }

    /**
     * Null becomes the empty string, and Locale.ROOT keeps lowercasing independent of the default
     * locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Supplies a height per world column. The placement code treats it as the surface Y, and
     * waterSurfaceFootprintConformity reads the block one below it.
     */
    @FunctionalInterface
    public interface HeightSampler {
        int height(int x, int z);
    }

    /**
     * Supplies the world block state at a position for the match-factor tests.
     */
    @FunctionalInterface
    public interface BlockStateSampler {
        BlockState blockState(BlockPos pos);
    }

    /**
     * Answers whether a position holds liquid, for the liquid-only conformity checks.
     */
    @FunctionalInterface
    public interface LiquidSampler {
        boolean isLiquid(BlockPos pos);
    }

    /**
     * A column in output-local coordinates, after the transform, relative to the centred origin.
     */
    public record LocalColumn(int x, int z) {
    }

    /**
     * Holds the footprint columns plus whether the source expression was one the builder
     * understood. List.copyOf makes the list unmodifiable and independent of the caller's list,
     * and refuses null columns.
     */
    public record Footprint(List<LocalColumn> positions, boolean sourceExpressionSupported) {
        public Footprint {
            positions = List.copyOf(positions);
        }
    }

    /**
     * STRICT_FULL always uses the strict footprint; COMPATIBLE_TRIGGER_CHUNK narrows a supported
     * selective footprint to the trigger chunk's columns, as placementFootprint shows.
     */
    public enum SurfaceFootprintMode {
        STRICT_FULL,
        COMPATIBLE_TRIGGER_CHUNK
    }

    /**
     * Height summary of one footprint; emptyStats is the zeroed marker for a footprint with no
     * columns and is recognised through isEmpty.
     */
    private record SurfaceStats(boolean isEmpty, int minSurfaceY, int maxSurfaceY, long totalSurfaceY, int averageSurfaceY) {
        private static SurfaceStats emptyStats() {
            return new SurfaceStats(true, 0, 0, 0L, 0);
        }
    }

    /**
     * A Y range with a weight; contains treats both ends as inside.
     */
    private record WeightedRange(int minY, int maxY, double weight) {
        private boolean contains(int y) {
            return y >= minY && y <= maxY;
        }
    }

    /**
     * One factor's outcome: its weighted ranges, or a rejection carrying a reason.
     */
    private record FactorSelection(List<WeightedRange> ranges, boolean rejected, String reason, boolean surfaceAdjusted) {
        public FactorSelection {
            ranges = List.copyOf(ranges);
        }

        /**
         * Orders the two bounds, then clips them to the candidate range. For example, 65..73 with
         * a top candidate of 70 becomes 65..70, and a range lying wholly outside the candidates is
         * rejected.
         */
        private static FactorSelection ofRange(int minY, int maxY, int minOriginY, int maxOriginY, double weight, boolean surfaceAdjusted) {
            int min = Math.max(minOriginY, Math.min(minY, maxY));
            int max = Math.min(maxOriginY, Math.max(minY, maxY));
            if (max < min) {
                return rejected("legacy generic placer factor had no writable Y lines");
            }
            return new FactorSelection(List.of(new WeightedRange(min, max, weight)), false, "", surfaceAdjusted);
        }

        private static FactorSelection rejected(String reason) {
            return new FactorSelection(List.of(), true, reason, false);
        }

        /**
         * Returns the product of the weights of every range that contains y, or 0 when none does,
         * which selectPlacementY treats as disallowed. Overlapping ranges multiply, so 53..63 with
         * weight 2 and 60..70 with weight 3 give y = 61 a weight of 6.
         */
        private double weight(int y) {
            double result = 1.0D;
            boolean contained = false;
            for (WeightedRange range : ranges) {
                if (range.contains(y)) {
                    contained = true;
                    result *= range.weight();
                }
            }
            return contained ? result : 0.0D;
        }
    }

    /**
     * Applies only to surface-adjusted placements. It is true when the lowest surface height or
     * the shifted origin is at or below the build floor, for example a minimum surface Y of -64
     * with a floor of -64.
     */
    static boolean villageSurfaceHeightUnavailable(
            SurfacePlacementResult placement,
            BlockPos shiftedOrigin,
            int minBuildHeight) {
        if (!placement.surfaceAdjusted()) {
            return false;
        }
        return placement.minSurfaceY() <= minBuildHeight || shiftedOrigin.getY() <= minBuildHeight;
    }

    /**
     * The outcome of selectPlacementY; a rejected selection carries zeros, and only its reason
     * means anything.
     */
    private record PlacementSelection(
            int originY,
            boolean surfaceAdjusted,
            int baseline,
            String reason,
            boolean rejected) {
        private static PlacementSelection accepted(int originY, boolean surfaceAdjusted, int baseline, String reason) {
            return new PlacementSelection(originY, surfaceAdjusted, baseline, reason, false);
        }

        private static PlacementSelection rejected(String reason) {
            return new PlacementSelection(0, false, 0, reason, true);
        }
    }

    /**
     * Whether a candidate Y passed a match factor, and if so its match fraction.
     */
    private record MatchWeight(boolean passes, double weight) {
    }

    /**
     * The outcome of surfaceOrigin. A rejected result's origin is BlockPos.ZERO, so rejected must
     * be checked before origin is used. A fallback is neither rejected nor surface-adjusted and
     * carries zeroed stats.
     */
    public record SurfacePlacementResult(
            BlockPos origin,
            boolean surfaceAdjusted,
            boolean rejected,
            String reason,
            int footprintPositions,
            int minSurfaceY,
            int maxSurfaceY,
            int baseline,
            boolean sourceExpressionSupported) {
        private static SurfacePlacementResult surface(BlockPos origin, int footprintPositions, int minSurfaceY, int maxSurfaceY, int baseline, boolean sourceExpressionSupported) {
            return new SurfacePlacementResult(origin, true, false, "", footprintPositions, minSurfaceY, maxSurfaceY, baseline, sourceExpressionSupported);
        }

        private static SurfacePlacementResult fallback(BlockPos origin, String reason) {
            return new SurfacePlacementResult(origin, false, false, reason, 0, 0, 0, 0, true);
        }

        private static SurfacePlacementResult fixed(BlockPos origin, LegacyNaturalGenerationInfo.PlacementKind kind, int minYOffset, int maxYOffset) {
            return fixed(origin, kind, minYOffset, maxYOffset, "legacy fixed-height placer " + kind.name().toLowerCase(Locale.ROOT) + " offset " + minYOffset + ".." + maxYOffset);
        }

        /**
         * A blank or null reason is replaced by text naming the placement kind and offset range.
         * The min and max surface Y are both set to the origin's Y, and the footprint count and
         * baseline to 0.
         */
        private static SurfacePlacementResult fixed(BlockPos origin, LegacyNaturalGenerationInfo.PlacementKind kind, int minYOffset, int maxYOffset, String reason) {
            return new SurfacePlacementResult(
                    origin,
                    false,
                    false,
                    reason == null || reason.isBlank() ? "legacy fixed-height placer " + kind.name().toLowerCase(Locale.ROOT) + " offset " + minYOffset + ".." + maxYOffset : reason,
                    0,
                    origin.getY(),
                    origin.getY(),
                    0,
                    true);
        }

        private static SurfacePlacementResult rejected(String reason, int footprintPositions, int minSurfaceY, int maxSurfaceY) {
            return new SurfacePlacementResult(BlockPos.ZERO, false, true, reason, footprintPositions, minSurfaceY, maxSurfaceY, 0, true);
        }
    }

    /**
     * passes is the verdict. supported is false when a factor could not be evaluated, and in that
     * case the check passes without testing terrain.
     */
    public record ConformityResult(
            boolean passes,
            boolean supported,
            String reason,
            int sourcePositions,
            int matchedPositions,
            double requiredConformity) {
        private static ConformityResult pass(boolean supported, String reason, int sourcePositions, int matchedPositions, double requiredConformity) {
            return new ConformityResult(true, supported, reason, sourcePositions, matchedPositions, requiredConformity);
        }

        private static ConformityResult reject(boolean supported, String reason, int sourcePositions, int matchedPositions, double requiredConformity) {
            return new ConformityResult(false, supported, reason, sourcePositions, matchedPositions, requiredConformity);
        }
    }

    /**
     * Result of oldStyleAverageSurfaceSample. sourcePositions counts the whole footprint and
     * sampledPositions the columns actually measured; the factories clamp maxSurfaceDelta to at
     * least 0.
     */
    public record OldSurfaceSampleResult(
            boolean supported,
            boolean passes,
            String reason,
            int sourcePositions,
            int sampledPositions,
            int minSurfaceY,
            int maxSurfaceY,
            int maxSurfaceDelta) {
        private static OldSurfaceSampleResult unsupported(String reason) {
            return new OldSurfaceSampleResult(false, false, reason, 0, 0, 0, 0, 0);
        }

        private static OldSurfaceSampleResult passed(int sourcePositions, int sampledPositions, int minSurfaceY, int maxSurfaceY, int maxSurfaceDelta) {
            return new OldSurfaceSampleResult(true, true, "", sourcePositions, sampledPositions, minSurfaceY, maxSurfaceY, Math.max(0, maxSurfaceDelta));
        }

        private static OldSurfaceSampleResult rejected(
                int sourcePositions,
                int sampledPositions,
                int minSurfaceY,
                int maxSurfaceY,
                int maxSurfaceDelta,
                String reason) {
            return new OldSurfaceSampleResult(true, false, reason, sourcePositions, sampledPositions, minSurfaceY, maxSurfaceY, Math.max(0, maxSurfaceDelta));
        }

        /**
         * 0 when nothing was sampled, since min and max are only placeholders then.
         */
        public int spread() {
            return sampledPositions <= 0 ? 0 : maxSurfaceY - minSurfaceY;
        }
    }

    /**
     * Result of one selective footprint sample. Unsupported means the expression could not be
     * read; empty means a supported footprint had no columns in the safe chunk.
     */
    public record SurfaceFootprintSample(
            boolean supported,
            boolean passes,
            String reason,
            int sourcePositions,
            int minSurfaceY,
            int maxSurfaceY,
            int maxSurfaceDelta) {
        private static SurfaceFootprintSample unsupported(int maxSurfaceDelta, String reason) {
            return new SurfaceFootprintSample(false, false, reason, 0, 0, 0, Math.max(0, maxSurfaceDelta));
        }

        private static SurfaceFootprintSample empty(int maxSurfaceDelta, String reason) {
            return new SurfaceFootprintSample(true, false, reason, 0, 0, 0, Math.max(0, maxSurfaceDelta));
        }

        private static SurfaceFootprintSample passed(int sourcePositions, int minSurfaceY, int maxSurfaceY, int maxSurfaceDelta) {
            return new SurfaceFootprintSample(true, true, "", sourcePositions, minSurfaceY, maxSurfaceY, Math.max(0, maxSurfaceDelta));
        }

        private static SurfaceFootprintSample rejected(
                int sourcePositions,
                int minSurfaceY,
                int maxSurfaceY,
                int maxSurfaceDelta,
                String reason) {
            return new SurfaceFootprintSample(true, false, reason, sourcePositions, minSurfaceY, maxSurfaceY, Math.max(0, maxSurfaceDelta));
        }

        /**
         * 0 when there were no source positions.
         */
        public int spread() {
            return sourcePositions <= 0 ? 0 : maxSurfaceY - minSurfaceY;
        }
    }

    public record OldSelectiveSurfaceResult(
            SurfaceFootprintSample fullSurface,
            SurfaceFootprintSample safeSurface,
            boolean safeSurfaceFallback) {
        /**
         * Null samples are replaced by unsupported ones. A missing safe sample takes the full
         * sample's maxSurfaceDelta, which is why the full sample is resolved first.
         */
        public OldSelectiveSurfaceResult {
            fullSurface = fullSurface == null
                    ? SurfaceFootprintSample.unsupported(0, "old SelectivePlacer surface diagnostic unavailable")
                    : fullSurface;
            safeSurface = safeSurface == null
                    ? SurfaceFootprintSample.unsupported(fullSurface.maxSurfaceDelta(), "old SelectivePlacer safeSurface diagnostic unavailable")
                    : safeSurface;
        }

        /**
         * Returns the full sample when the safe chunk held no columns, and the safe-chunk sample
         * otherwise.
         */
        public SurfaceFootprintSample effectiveSurface() {
            return safeSurfaceFallback ? fullSurface : safeSurface;
        }
    }
}

/*
 * Plans where natural structures from the structure library should go for one chunk, during world
 * generation or a locate search, before any blocks are written. Each entry point first runs cheap
 * checks: the config switches, the dimension inferred from the centre biome, and a minimum
 * horizontal distance from block (0, 0) in the overworld. It then asks the selector which
 * structures the chunk rolls and passes each candidate through planSelection. That method samples
 * generator terrain through GeneratedTerrainSampler and applies the surface, liquid, conformity,
 * build-height and spacing checks in that order. Accepted candidates become PlannedPlacement
 * records and rejected ones become categorized RejectDiagnostic records, while every call updates
 * one shared, synchronized Diagnostics counter set that diagnostics() reads.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class RCNaturalStructurePlanner
{
    /**
     * Built once when the class loads and shared by every planning call; the selector below is
     * constructed over this library.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final LegacyNaturalStructureSelector SELECTOR = new LegacyNaturalStructureSelector(LIBRARY);
    /**
     * Process-wide counters that every plan and probe call updates; they only grow, and
     * diagnostics() reads them as one snapshot.
     */
    private static final Diagnostics DIAGNOSTICS = new Diagnostics();

    private RCNaturalStructurePlanner()
    {
    }

    /**
     * World-generation entry point: runs the pipeline in WORLDGEN mode, so spacing skips and live
     * selected and terrain-reject stats are recorded, and it hands the filter to the selector
     * unchanged.
     */
    public static List<PlannedPlacement> plan(Structure.GenerationContext context, List<String> structureFilter)
    {
        return plan(context, structureFilter, PlannerMode.WORLDGEN);
    }

    /**
     * Locate entry point with no target ids: runs the same pipeline in LOCATE mode with an empty
     * filter, so live stats and deferred spacing skips stay untouched, though the shared
     * Diagnostics counters still advance.
     */
    static List<PlannedPlacement> planForLocate(Structure.GenerationContext context)
    {
        return plan(context, List.of(), PlannerMode.LOCATE);
    }

    /**
     * Leaves detailed reject diagnostics off, so surface-spread rejects carry no old-style surface
     * samples.
     */
    static LocateProbe probeForTargetedLocate(Structure.GenerationContext context, Set<String> matchingStructureIds)
    {
        return probeForTargetedLocate(context, matchingStructureIds, false);
    }

    /**
     * Probes one chunk for a targeted locate. Every structure the chunk rolls is reported as an
     * AggregateSelection at the chunk's locate anchor, but only those whose normalized id is in
     * matchingStructureIds go through the terrain checks. The id set must therefore hold ids
     * already in normalizeId form: lowercase, forward slashes and no .rcst suffix.
     */
    static LocateProbe probeForTargetedLocate(Structure.GenerationContext context, Set<String> matchingStructureIds, boolean detailedRejectDiagnostics)
    {
        // Timing starts before the cheap checks and is recorded in the finally block, so early
        // returns and thrown exceptions still count toward total and maximum time.
        long start = System.nanoTime();
        DIAGNOSTICS.recordCall();
        try
        {
            // Both switches must be on; if either is off the call rejects before any biome
            // sampling.
            if (!RCConfig.legacyWorldgenEnabled() || !RCConfig.legacyWorldgenNativeNaturalStructure())
                return rejectCheapProbe();

            ChunkPos chunk = context.chunkPos();
            // The dimension is not read from the context; it is inferred from the centre biome's
            // tags, so an End biome yields END and is rejected just below.
            Holder<Biome> biome = centerBiome(context);
            ResourceKey<Level> dimension = inferDimension(biome);
            if (!Level.OVERWORLD.equals(dimension) && !Level.NETHER.equals(dimension))
                return rejectCheapProbe();
            if (Level.OVERWORLD.equals(dimension))
            {
                // Distance is measured horizontally from block (0, 0). Example: with a configured
                // minimum of 512 the threshold is 262144, so a chunk centre at (300, 300), whose
                // squared distance is 180000, is rejected.
                BlockPos approximateSpawn = BlockPos.ZERO;
                BlockPos chunkCenter = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
                // The configured distance is widened to double before squaring, so a large setting
                // cannot overflow int.
                if (horizontalDistanceSqr(chunkCenter, approximateSpawn) < (double) RCConfig.legacyWorldgenMinSpawnDistance() * RCConfig.legacyWorldgenMinSpawnDistance())
                    return rejectCheapProbe();
            }

            LegacyNaturalStructureSelector.Catalog catalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures());
            // Chunk parity is computed before selection, so a probe whose chunk rolls nothing
            // still reports it through rejectCheapProbe(chunkParity).
            RCNaturalStructureRates.ChunkParity chunkParity = RCNaturalStructureRates.chunkParity(catalog, dimension, biome, matchingStructureIds);
            List<LegacyNaturalStructureSelector.SelectedStructure> selected = SELECTOR.selectFromCatalog(
                    catalog,
                    context.seed(), dimension, biome,
                    chunk.x(), chunk.z(),
                    RCConfig.legacyWorldgenRarity(),
                    List.of());
            if (selected.isEmpty())
                return rejectCheapProbe(chunkParity);

            // Aggregate selections cover every rolled structure, targeted or not, and reuse the
            // parity's biome id and matched tokens instead of a fresh biome lookup.
            List<AggregateSelection> aggregateSelections = selected.stream()
                    .map(selection -> new AggregateSelection(selection.structure().id(), dimension, chunk, locateAnchor(chunk), selection.generationInfo().generationCategory(), chunkParity.biomeId(), chunkParity.matchedTokens()))
                    .toList();
            List<LegacyNaturalStructureSelector.SelectedStructure> targetSelections = selected.stream()
                    .filter(selection -> matchingStructureIds.contains(normalizeId(selection.structure().id())))
                    .toList();
            // The chunk rolled structures but none is targeted: no terrain is sampled and the
            // probe reports zero terrain rejects.
            if (targetSelections.isEmpty())
                return new LocateProbe(aggregateSelections, List.of(), 0L, chunkParity);

            // One sampler per probe, so all targeted selections in this chunk share its
            // noise-column cache.
            GeneratedTerrainSampler sampler = new GeneratedTerrainSampler(context);
            List<PlannedPlacement> planned = new ArrayList<>();
            List<RejectDiagnostic> rejectDiagnostics = new ArrayList<>();
            for (LegacyNaturalStructureSelector.SelectedStructure selection : targetSelections)
            {
                PlanResult result = planSelection(context, dimension, biome, chunk, selection, sampler, PlannerMode.LOCATE, detailedRejectDiagnostics);
                // A rejection keeps its diagnostic even when detailed diagnostics are off; only
                // the old-style surface samples depend on that flag.
                if (result.placement().isPresent())
                    planned.add(result.placement().get());
                else if (result.diagnostic() != null)
                    rejectDiagnostics.add(result.diagnostic());
            }

            // Every targeted selection that yields no placement counts here whatever its category,
            // including spacing and load failures. Example: three targets with one planned give 2.
            // The shared counter below still rises by only one per probe.
            long targetTerrainRejects = Math.max(0, targetSelections.size() - planned.size());
            if (targetTerrainRejects > 0)
                DIAGNOSTICS.recordTerrainReject();
            if (!planned.isEmpty())
                DIAGNOSTICS.recordAccepted(planned.size());
            return new LocateProbe(aggregateSelections, planned, targetTerrainRejects, chunkParity, rejectDiagnostics);
        }
        finally
        {
            DIAGNOSTICS.recordNanos(System.nanoTime() - start);
        }
    }

    /**
     * Shared pipeline behind plan and planForLocate. Unlike the probe, every rolled structure goes
     * through the terrain checks, only accepted placements are returned, and a reject's diagnostic
     * is used only for its category.
     */
    private static List<PlannedPlacement> plan(Structure.GenerationContext context, List<String> structureFilter, PlannerMode mode)
    {
        long start = System.nanoTime();
        DIAGNOSTICS.recordCall();
        try
        {
            if (!RCConfig.legacyWorldgenEnabled() || !RCConfig.legacyWorldgenNativeNaturalStructure())
                return rejectCheap();

            ChunkPos chunk = context.chunkPos();
            Holder<Biome> biome = centerBiome(context);
            ResourceKey<Level> dimension = inferDimension(biome);
            if (!Level.OVERWORLD.equals(dimension) && !Level.NETHER.equals(dimension))
                return rejectCheap();
            if (Level.OVERWORLD.equals(dimension))
            {
                BlockPos approximateSpawn = BlockPos.ZERO;
                BlockPos chunkCenter = new BlockPos(chunk.getMiddleBlockX(), 0, chunk.getMiddleBlockZ());
                if (horizontalDistanceSqr(chunkCenter, approximateSpawn) < (double) RCConfig.legacyWorldgenMinSpawnDistance() * RCConfig.legacyWorldgenMinSpawnDistance())
                    return rejectCheap();
            }

            LegacyNaturalStructureSelector.Catalog catalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures());
            // The caller's filter reaches the selector here, so filtering happens before any
            // terrain work.
            List<LegacyNaturalStructureSelector.SelectedStructure> selected = SELECTOR.selectFromCatalog(
                    catalog,
                    context.seed(), dimension, biome,
                    chunk.x(), chunk.z(),
                    RCConfig.legacyWorldgenRarity(),
                    structureFilter);
            // A chunk that rolls nothing counts as a cheap reject, not a terrain reject.
            if (selected.isEmpty())
                return rejectCheap();

            // Shared by all selections of this chunk, so overlapping footprints reuse cached noise
            // columns.
            GeneratedTerrainSampler sampler = new GeneratedTerrainSampler(context);
            List<PlannedPlacement> planned = new ArrayList<>();
            for (LegacyNaturalStructureSelector.SelectedStructure selection : selected)
            {
                // Recorded before the terrain checks, so the selected count includes candidates
                // that are later rejected.
                if (mode.recordLiveStats())
                    RCNaturalStructureStats.recordAggregateSelected(selection.structure().id(), selection.generationInfo().generationCategory());
                PlanResult result = planSelection(context, dimension, biome, chunk, selection, sampler, mode, false);
                // Spacing rejects are kept out of the live terrain-reject stats; in WORLDGEN mode
                // planSelection records them as spacing skips instead.
                if (result.placement().isPresent())
                    planned.add(result.placement().get());
                else if (result.category() != RejectCategory.SPACING && mode.recordLiveStats())
                    RCNaturalStructureStats.recordTerrainRejected(selection.structure().id(), selection.generationInfo().generationCategory());
            }

            // These counters count per chunk call, not per structure: one terrain reject when
            // nothing was planned, otherwise the number accepted.
            if (planned.isEmpty())
                DIAGNOSTICS.recordTerrainReject();
            else
                DIAGNOSTICS.recordAccepted(planned.size());
            return planned;
        }
        finally
        {
            DIAGNOSTICS.recordNanos(System.nanoTime() - start);
        }
    }

    /**
     * The snapshot is taken under the Diagnostics lock, so all seven values come from the same
     * moment.
     */
    public static DiagnosticsSnapshot diagnostics()
    {
        return DIAGNOSTICS.snapshot();
    }

    /**
     * Counts a cheap reject and returns an immutable empty list.
     */
    private static List<PlannedPlacement> rejectCheap()
    {
        DIAGNOSTICS.recordCheapReject();
        return List.of();
    }

    private static LocateProbe rejectCheapProbe()
    {
        DIAGNOSTICS.recordCheapReject();
        return LocateProbe.empty();
    }

    /**
     * Same as rejectCheapProbe() but keeps the chunk parity computed before selection.
     */
    private static LocateProbe rejectCheapProbe(RCNaturalStructureRates.ChunkParity chunkParity)
    {
        DIAGNOSTICS.recordCheapReject();
        return LocateProbe.empty(chunkParity);
    }

    /**
     * Runs the checks for one selected structure and returns either an accepted PlannedPlacement
     * or a categorized RejectDiagnostic. Load errors and other runtime failures never escape; they
     * become LOAD_FAILED rejects, so the caller's loop moves on to the next selection. The checks
     * run in a fixed order and the first failure ends the method.
     */
    private static PlanResult planSelection(Structure.GenerationContext context, ResourceKey<Level> dimension, Holder<Biome> biome, ChunkPos triggerChunk, LegacyNaturalStructureSelector.SelectedStructure selected,
                                            GeneratedTerrainSampler sampler, PlannerMode mode, boolean detailedRejectDiagnostics)
    {
        LegacyStructure structure = selected.structure();
        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            // If loading throws LegacyStructureLoadException, the catch below turns it into a
            // LOAD_FAILED reject whose reason is the exception message.
            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyNaturalGenerationInfo generationInfo = selected.generationInfo();
            LegacyPlacementTransform transform = selected.transform();
            // The search starts at the trigger chunk's locate anchor, block (8, 8) in the chunk at
            // Y 0, and surfaceOrigin works out the actual origin from it.
            BlockPos locateAnchor = locateAnchor(triggerChunk);
            BlockPos legacySurfacePos = locateAnchor;

            // Checked before the terrain-check counter rises, so water-biome rejects need no
            // terrain sampling.
            if (generationInfo.waterBiomesExcluded() && LegacyNaturalGenerationSelector.isWaterBiome(biome))
                return PlanResult.rejected(rejectDiagnostic(RejectCategory.WATER_BIOME, structure, dimension, triggerChunk, locateAnchor, biome, "legacy generationBiomes exclude $WATER"));

            // Counted once for each selection that reaches terrain sampling, unlike the per-chunk
            // counters in plan.
            DIAGNOSTICS.recordTerrainCheck();
            // Heights come from the sampler, meaning the generator heightmap refined by the
            // structure's surface expression. The upper bound passed is min Y plus height, one
            // past the highest writable block, and the configured maximum surface delta and
            // footprint mode are read from config on every call.
            LegacyWorldgenPlacement.SurfacePlacementResult placement = LegacyWorldgenPlacement.surfaceOrigin(
                    legacySurfacePos, blockCollection, generationInfo,
                    (x, z) -> sampler.surfaceHeight(generationInfo, x, z),
                    sampler::blockState,
                    context.heightAccessor().getMinY(),
                    context.heightAccessor().getMinY() + context.heightAccessor().getHeight(),
                    RCConfig.legacyWorldgenMaxSurfaceDelta(),
                    context.chunkGenerator().getSeaLevel(),
                    selected.seed(),
                    transform,
                    surfaceFootprintMode(),
                    triggerChunk);
            // A surface reject has no origin, and its category is derived from the reason text.
            if (placement.rejected())
                return PlanResult.rejected(surfaceRejectDiagnostic(structure, dimension, triggerChunk, locateAnchor, biome, placement, blockCollection, generationInfo, sampler, selected.seed(), transform, detailedRejectDiagnostics));

            BlockPos origin = placement.origin();
            // A position counts as liquid when the generated block there has a non-empty fluid
            // state.
            LegacyWorldgenPlacement.ConformityResult waterFootprint = LegacyWorldgenPlacement.waterSurfaceFootprintConformity(
                    origin,
                    blockCollection,
                    generationInfo,
                    transform,
                    (x, z) -> sampler.surfaceHeight(generationInfo, x, z),
                    pos -> !sampler.blockState(pos).getFluidState().isEmpty());
            if (!waterFootprint.passes())
                return PlanResult.rejected(conformityRejectDiagnostic(RejectCategory.WATER_FOOTPRINT, structure, dimension, triggerChunk, locateAnchor, biome, origin, waterFootprint));

            // The explicit cast binds the method reference to the BlockStateSampler interface.
            LegacyWorldgenPlacement.ConformityResult conformity = LegacyWorldgenPlacement.surfaceConformity(
                    origin,
                    blockCollection,
                    generationInfo,
                    transform,
                    (LegacyWorldgenPlacement.BlockStateSampler) sampler::blockState);
            if (!conformity.passes())
                return PlanResult.rejected(conformityRejectDiagnostic(RejectCategory.MATCH_CONFORMITY, structure, dimension, triggerChunk, locateAnchor, biome, origin, conformity));

            // Uses the same exclusive top bound as surfaceOrigin and checks the untransformed
            // collection height from the found origin.
            if (!LegacyWorldgenPlacement.withinBuildHeight(context.heightAccessor().getMinY(), context.heightAccessor().getMinY() + context.heightAccessor().getHeight(), origin, blockCollection))
                return PlanResult.rejected(rejectDiagnostic(RejectCategory.BUILD_HEIGHT, structure, dimension, triggerChunk, locateAnchor, biome, origin, "legacy structure bounds exceed writable build height"));

            String spacingCategory = LegacyWorldgenSpacing.normalizeCategory(generationInfo.generationCategory());
            // Spacing is checked last, so only a candidate that passed every terrain check is
            // recorded as a spacing skip, and only in WORLDGEN mode.
            if (LegacyWorldgenSpacing.shouldSkip(dimension, spacingCategory, origin))
            {
                if (mode.recordSpacingSkips())
                    LegacyDeferredWorldgenPlacements.recordSpacingSkipped(dimension, structure.id(), origin, transform, spacingCategory);
                return PlanResult.rejected(rejectDiagnostic(RejectCategory.SPACING, structure, dimension, triggerChunk, locateAnchor, biome, origin, "spacing filter rejected category '" + spacingCategory + "'"));
            }

            // Both the chunk bounds and the box use the transformed footprint measured from the
            // origin.
            LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds = LegacyDeferredWorldgenPlacements.chunkBounds(origin, blockCollection, transform);
            BoundingBox box = boundingBox(origin, blockCollection, transform);
            // A placement is ledger-eligible only when the structure has no world scripts and does
            // not need whole-structure placement.
            boolean ledgerEligible = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() == 0 && !LegacyModernStructureNbt.needsWholeStructureWorldgenPlacement(structure, blockCollection);
            // The generation type is always natural here; the record normalizes it together with
            // the spacing category.
            return PlanResult.accepted(new PlannedPlacement(
                    structure.id(),
                    dimension,
                    triggerChunk,
                    locateAnchor,
                    origin,
                    transform,
                    "natural",
                    blockCollection.size(),
                    chunkBounds,
                    box,
                    ledgerEligible,
                    spacingCategory));
        }
        catch (LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed to plan native RC natural structure '{}'", structure.id(), e);
            // The anchor is recomputed because the local from the try block is out of scope in the
            // catch.
            return PlanResult.rejected(rejectDiagnostic(RejectCategory.LOAD_FAILED, structure, dimension, triggerChunk, locateAnchor(triggerChunk), biome, e.getMessage()));
        }
        catch (RuntimeException e)
        {
            // Any other runtime failure is logged and also reported as LOAD_FAILED, so one broken
            // structure cannot stop the rest of the chunk from being planned.
            RecurrentComplex.LOGGER.warn("Unexpected native RC natural planning failure for '{}'", structure.id(), e);
            return PlanResult.rejected(rejectDiagnostic(RejectCategory.LOAD_FAILED, structure, dimension, triggerChunk, locateAnchor(triggerChunk), biome, e.getMessage()));
        }
        finally
        {
            // Runs on every exit path; only entries that LegacyConversionReport.shouldWarn accepts
            // are logged.
            report.entries().forEach(entry ->
            {
                if (LegacyConversionReport.shouldWarn(entry))
                    RecurrentComplex.LOGGER.warn("Native RC natural planning conversion {} {}: {}", entry.kind(), entry.id(), entry.details());
            });
        }
    }

    /**
     * Gives an inclusive box whose width and length come from the transform, with height
     * unchanged. Example: origin (100, 64, 200) with output 5 wide, 3 long and 4 high spans (100,
     * 64, 200) to (104, 67, 202).
     */
    private static BoundingBox boundingBox(BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform)
    {
        int width = transform.outputWidth(blockCollection.width(), blockCollection.length());
        int length = transform.outputLength(blockCollection.width(), blockCollection.length());
        return new BoundingBox(
                origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + width - 1,
                origin.getY() + blockCollection.height() - 1,
                origin.getZ() + length - 1);
    }

    /**
     * Builds the diagnostic for a surfaceOrigin reject. The two old-style surface results sample
     * terrain again around the locate anchor, so they are computed only for SURFACE_SPREAD when
     * detailed diagnostics are requested; otherwise both stay null.
     */
    private static RejectDiagnostic surfaceRejectDiagnostic(LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                            LegacyWorldgenPlacement.SurfacePlacementResult placement, LegacyBlockCollection blockCollection,
                                                            LegacyNaturalGenerationInfo generationInfo, GeneratedTerrainSampler sampler, long seed,
                                                            LegacyPlacementTransform transform, boolean detailedRejectDiagnostics)
    {
        RejectCategory category = classifySurfacePlacementReason(placement.reason());
        LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample = detailedRejectDiagnostics && category == RejectCategory.SURFACE_SPREAD
                ? LegacyWorldgenPlacement.oldStyleAverageSurfaceSample(
                        locateAnchor,
                        blockCollection,
                        generationInfo,
                        (x, z) -> sampler.surfaceHeight(generationInfo, x, z),
                        RCConfig.legacyWorldgenMaxSurfaceDelta(),
                        seed,
                        transform)
                : null;
        LegacyWorldgenPlacement.OldSelectiveSurfaceResult oldSelectiveSurface = detailedRejectDiagnostics && category == RejectCategory.SURFACE_SPREAD
                ? LegacyWorldgenPlacement.oldSelectiveSurfaceFootprint(
                        locateAnchor,
                        blockCollection,
                        generationInfo,
                        (x, z) -> sampler.surfaceHeight(generationInfo, x, z),
                        RCConfig.legacyWorldgenMaxSurfaceDelta(),
                        transform,
                        triggerChunk)
                : null;
        // No origin was found, so plannedOrigin is null and the matched and source counts are
        // zero.
        return rejectDiagnostic(category, structure, dimension, triggerChunk, locateAnchor, biome, null, placement.reason(),
                placement.footprintPositions(), placement.minSurfaceY(), placement.maxSurfaceY(), 0, 0,
                generationInfo.requiredConformity(), oldSurfaceSample, RCConfig.legacyWorldgenMaxSurfaceDelta(), oldSelectiveSurface);
    }

    /**
     * Matches the reason text case-insensitively by substring. Example: 'Surface Height Spread 9 >
     * 6' gives SURFACE_SPREAD, and null or unrecognized text gives UNKNOWN. Changing the wording
     * of a reason changes its category.
     */
    static RejectCategory classifySurfacePlacementReason(String reason)
    {
        String normalized = reason == null ? "" : reason.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("height spread"))
            return RejectCategory.SURFACE_SPREAD;
        if (normalized.contains("no supported candidate y")
                || normalized.contains("could not find")
                || normalized.contains("no writable y")
                || normalized.contains("footprint was empty"))
            return RejectCategory.NO_VALID_Y;
        return RejectCategory.UNKNOWN;
    }

    /**
     * Conformity rejects keep the origin found by surfaceOrigin and report matched against source
     * positions; the surface fields stay zero.
     */
    private static RejectDiagnostic conformityRejectDiagnostic(RejectCategory category, LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                               BlockPos origin, LegacyWorldgenPlacement.ConformityResult conformity)
    {
        return rejectDiagnostic(category, structure, dimension, triggerChunk, locateAnchor, biome, origin, conformity.reason(),
                0, 0, 0, conformity.matchedPositions(), conformity.sourcePositions(), conformity.requiredConformity(), null);
    }

    /**
     * Each shorter overload fills the remaining fields with a null origin, zeros and null samples,
     * then delegates to the full form.
     */
    private static RejectDiagnostic rejectDiagnostic(RejectCategory category, LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                     String reason)
    {
        return rejectDiagnostic(category, structure, dimension, triggerChunk, locateAnchor, biome, null, reason);
    }

    private static RejectDiagnostic rejectDiagnostic(RejectCategory category, LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                     BlockPos origin, String reason)
    {
        return rejectDiagnostic(category, structure, dimension, triggerChunk, locateAnchor, biome, origin, reason, 0, 0, 0, 0, 0, 0.0D, null);
    }

    private static RejectDiagnostic rejectDiagnostic(RejectCategory category, LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                     BlockPos origin, String reason, int footprintPositions, int minSurfaceY, int maxSurfaceY, int matchedPositions, int sourcePositions, double requiredConformity,
                                                     LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample)
    {
        return rejectDiagnostic(category, structure, dimension, triggerChunk, locateAnchor, biome, origin, reason,
                footprintPositions, minSurfaceY, maxSurfaceY, matchedPositions, sourcePositions, requiredConformity, oldSurfaceSample, 0, null);
    }

    private static RejectDiagnostic rejectDiagnostic(RejectCategory category, LegacyStructure structure, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, Holder<Biome> biome,
                                                     BlockPos origin, String reason, int footprintPositions, int minSurfaceY, int maxSurfaceY, int matchedPositions, int sourcePositions, double requiredConformity,
                                                     LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample, int configuredMaxSurfaceDelta,
                                                     LegacyWorldgenPlacement.OldSelectiveSurfaceResult oldSelectiveSurface)
    {
        // The biome id and its diagnostic tokens are looked up afresh from the holder for each
        // reject.
        BiomeDiagnostic biomeDiagnostic = biomeDiagnostic(biome);
        return new RejectDiagnostic(
                category,
                reason,
                structure == null ? "" : structure.id(),
                dimension,
                triggerChunk,
                locateAnchor,
                origin,
                biomeDiagnostic.biomeId(),
                biomeDiagnostic.tokens(),
                footprintPositions,
                minSurfaceY,
                maxSurfaceY,
                matchedPositions,
                sourcePositions,
                requiredConformity,
                oldSurfaceSample,
                configuredMaxSurfaceDelta,
                oldSelectiveSurface);
    }

    /**
     * A null holder, or one with no registry key, gives an empty id.
     */
    private static BiomeDiagnostic biomeDiagnostic(Holder<Biome> biome)
    {
        String biomeId = biome == null ? "" : biome.unwrapKey()
                .map(ResourceKey::identifier)
                .map(Object::toString)
                .orElse("");
        return new BiomeDiagnostic(biomeId, LegacyNaturalGenerationSelector.matchingDiagnosticBiomeTokens(biome));
    }

    static BlockPos locateAnchor(int chunkX, int chunkZ)
    {
        return locateAnchor(new ChunkPos(chunkX, chunkZ));
    }

    /**
     * Block (8, 8) inside the chunk at Y 0. Example: chunk (2, -3) has min block (32, -48), so its
     * anchor is (40, 0, -40).
     */
    static BlockPos locateAnchor(ChunkPos chunk)
    {
        return new BlockPos(chunk.getMinBlockX() + 8, 0, chunk.getMinBlockZ() + 8);
    }

    /**
     * Read from config on each call, so a changed setting applies to the next selection.
     */
    private static LegacyWorldgenPlacement.SurfaceFootprintMode surfaceFootprintMode()
    {
        return RCConfig.legacyWorldgenCompatSurfaceFootprint()
                ? LegacyWorldgenPlacement.SurfaceFootprintMode.COMPATIBLE_TRIGGER_CHUNK
                : LegacyWorldgenPlacement.SurfaceFootprintMode.STRICT_FULL;
    }

    /**
     * Samples the biome source's noise biome rather than a built chunk, at quart coordinates
     * (block >> 2) of a position derived from the surface height at the chunk middle.
     */
    private static Holder<Biome> centerBiome(Structure.GenerationContext context)
    {
        BlockPos sample = naturalBiomeSamplePos(context);
        return context.chunkGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(sample.getX()),
                QuartPos.fromBlock(sample.getY()),
                QuartPos.fromBlock(sample.getZ()),
                context.randomState().sampler());
    }

    /**
     * Uses the WORLD_SURFACE_WG height from the generator, which is available before the chunk has
     * terrain.
     */
    static BlockPos naturalBiomeSamplePos(Structure.GenerationContext context)
    {
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        int surfaceY = context.chunkGenerator().getBaseHeight(
                x,
                z,
                Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(),
                context.randomState());
        return naturalBiomeSamplePos(chunk, surfaceY, context.heightAccessor().getMinY(), context.heightAccessor().getMinY() + context.heightAccessor().getHeight());
    }

    /**
     * Computes the sample position from a known surface Y and build range, with no generation
     * context needed.
     */
    static BlockPos naturalBiomeSamplePos(ChunkPos chunk, int surfaceY, int minBuildHeight, int maxBuildHeight)
    {
        return LegacyNaturalGenerationSelector.naturalBiomeSamplePosAt(
                chunk.getMiddleBlockX(),
                chunk.getMiddleBlockZ(),
                surfaceY,
                minBuildHeight,
                maxBuildHeight);
    }

    /**
     * Anything not tagged Nether or End, a null holder included, is treated as the overworld.
     */
    private static ResourceKey<Level> inferDimension(Holder<Biome> biome)
    {
        if (biome != null && biome.is(BiomeTags.IS_NETHER))
            return Level.NETHER;
        if (biome != null && biome.is(BiomeTags.IS_END))
            return Level.END;
        return Level.OVERWORLD;
    }

    /**
     * Squared distance over X and Z only; Y is ignored.
     */
    private static double horizontalDistanceSqr(BlockPos left, BlockPos right)
    {
        double dx = left.getX() - right.getX();
        double dz = left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Governs side effects only: WORLDGEN records deferred spacing skips and live stats, LOCATE
     * records neither, and the planning checks are identical.
     */
    private enum PlannerMode
    {
        WORLDGEN(true, true),
        LOCATE(false, false);

        private final boolean recordSpacingSkips;
        private final boolean recordLiveStats;

        PlannerMode(boolean recordSpacingSkips, boolean recordLiveStats)
        {
            this.recordSpacingSkips = recordSpacingSkips;
            this.recordLiveStats = recordLiveStats;
        }

        private boolean recordSpacingSkips()
        {
            return recordSpacingSkips;
        }

        private boolean recordLiveStats()
        {
            return recordLiveStats;
        }
    }

    /**
     * An accepted plan for one structure: trigger chunk and locate anchor, origin and transform,
     * the chunks and box it covers, its ledgerEligible flag and its spacing category.
     */
    public record PlannedPlacement(
            String structureId,
            ResourceKey<Level> dimension,
            ChunkPos triggerChunk,
            BlockPos locateAnchor,
            BlockPos origin,
            LegacyPlacementTransform transform,
            String generationType,
            int estimatedBlocks,
            LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds,
            BoundingBox boundingBox,
            boolean ledgerEligible,
            String spacingCategory)
    {
        /**
         * Fills triggerChunk from origin and locateAnchor from triggerChunk when they are missing.
         * Origin must not be null, since immutable() is called on it. A null transform becomes
         * NONE and a negative block estimate becomes zero.
         */
        public PlannedPlacement
        {
            triggerChunk = triggerChunk == null && origin != null ? ChunkPos.containing(origin) : triggerChunk;
            locateAnchor = locateAnchor == null && triggerChunk != null ? RCNaturalStructurePlanner.locateAnchor(triggerChunk) : locateAnchor.immutable();
            origin = origin.immutable();
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            generationType = LegacyGenerationTypes.normalize(generationType);
            estimatedBlocks = Math.max(0, estimatedBlocks);
            spacingCategory = LegacyWorldgenSpacing.normalizeCategory(spacingCategory);
        }
    }

    /**
     * A structure selected for a chunk by the catalog, before any terrain checks.
     * Can be turned into a marker placement at its locate anchor.
     */
    public record AggregateSelection(String structureId, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, String category, String biomeId, List<String> biomeTokens)
    {
        /**
         * Gives an empty category, no biome id and no tokens.
         */
        public AggregateSelection(String structureId, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor)
        {
            this(structureId, dimension, triggerChunk, locateAnchor, "");
        }

        /**
         * Derives triggerChunk and locateAnchor as PlannedPlacement does. Tokens are copied into
         * an immutable list, so later changes to the caller's list do not show through.
         */
        public AggregateSelection
        {
            triggerChunk = triggerChunk == null && locateAnchor != null ? ChunkPos.containing(locateAnchor) : triggerChunk;
            locateAnchor = locateAnchor == null && triggerChunk != null ? RCNaturalStructurePlanner.locateAnchor(triggerChunk) : locateAnchor.immutable();
            category = LegacyWorldgenSpacing.normalizeCategory(category);
            biomeId = biomeId == null ? "" : biomeId;
            biomeTokens = biomeTokens == null ? List.of() : List.copyOf(biomeTokens);
        }

        public AggregateSelection(String structureId, ResourceKey<Level> dimension, ChunkPos triggerChunk, BlockPos locateAnchor, String category)
        {
            this(structureId, dimension, triggerChunk, locateAnchor, category, "", List.of());
        }

        /**
         * Builds a zero-size placement at the anchor: origin equals anchor, no transform, zero
         * blocks, bounds limited to the trigger chunk, a one-block box, not ledger-eligible, and
         * the category used as the spacing category.
         */
        PlannedPlacement markerPlacement()
        {
            BlockPos anchor = locateAnchor;
            return new PlannedPlacement(
                    structureId,
                    dimension,
                    triggerChunk,
                    anchor,
                    anchor,
                    LegacyPlacementTransform.NONE,
                    "natural",
                    0,
                    new LegacyDeferredWorldgenPlacements.ChunkBounds(triggerChunk.x(), triggerChunk.z(), triggerChunk.x(), triggerChunk.z()),
                    new BoundingBox(anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getX(), anchor.getY(), anchor.getZ()),
                    false,
                    category);
        }
    }

    /**
     * Result of one targeted probe: every rolled structure, the targeted ones that passed the
     * terrain checks, how many targets were rejected, the chunk parity and the reject diagnostics.
     */
    public record LocateProbe(List<AggregateSelection> aggregateSelections, List<PlannedPlacement> plannedPlacements, long targetTerrainRejects,
                              RCNaturalStructureRates.ChunkParity chunkParity, List<RejectDiagnostic> rejectDiagnostics)
    {
        public LocateProbe(List<AggregateSelection> aggregateSelections, List<PlannedPlacement> plannedPlacements, long targetTerrainRejects)
        {
            this(aggregateSelections, plannedPlacements, targetTerrainRejects, RCNaturalStructureRates.ChunkParity.empty());
        }

        public LocateProbe(List<AggregateSelection> aggregateSelections, List<PlannedPlacement> plannedPlacements, long targetTerrainRejects, RCNaturalStructureRates.ChunkParity chunkParity)
        {
            this(aggregateSelections, plannedPlacements, targetTerrainRejects, chunkParity, List.of());
        }

        /**
         * Both placement lists must be non-null because List.copyOf is applied to them directly. A
         * null parity or diagnostics list becomes empty, and a negative reject count becomes zero.
         */
        public LocateProbe
        {
            aggregateSelections = List.copyOf(aggregateSelections);
            plannedPlacements = List.copyOf(plannedPlacements);
            targetTerrainRejects = Math.max(0L, targetTerrainRejects);
            chunkParity = chunkParity == null ? RCNaturalStructureRates.ChunkParity.empty() : chunkParity;
            rejectDiagnostics = rejectDiagnostics == null ? List.of() : List.copyOf(rejectDiagnostics);
        }

        static LocateProbe empty()
        {
            return new LocateProbe(List.of(), List.of(), 0L);
        }

        static LocateProbe empty(RCNaturalStructureRates.ChunkParity chunkParity)
        {
            return new LocateProbe(List.of(), List.of(), 0L, chunkParity);
        }

        /**
         * Wraps already planned placements as a probe: each one also appears as an aggregate
         * selection using its spacing category, and no terrain rejects are reported. A null list
         * gives an empty probe.
         */
        static LocateProbe fromPlanned(List<PlannedPlacement> placements)
        {
            List<PlannedPlacement> safePlacements = placements == null ? List.of() : List.copyOf(placements);
            List<AggregateSelection> selections = safePlacements.stream()
                    .map(placement -> new AggregateSelection(
                            placement.structureId(),
                            placement.dimension(),
                            placement.triggerChunk(),
                            placement.locateAnchor(),
                            placement.spacingCategory()))
                    .toList();
            return new LocateProbe(selections, safePlacements, 0L);
        }
    }

    /**
     * Reject reasons with their display names; plan leaves SPACING out of the live terrain-reject
     * stats.
     */
    public enum RejectCategory
    {
        SURFACE_SPREAD("surface height spread"),
        NO_VALID_Y("no valid Y line"),
        WATER_BIOME("water biome"),
        WATER_FOOTPRINT("liquid footprint"),
        MATCH_CONFORMITY("match/conformity"),
        BUILD_HEIGHT("build height"),
        SPACING("spacing"),
        LOAD_FAILED("load failure"),
        UNKNOWN("unknown");

        private final String displayName;

        RejectCategory(String displayName)
        {
            this.displayName = displayName;
        }

        public String displayName()
        {
            return displayName;
        }
    }

    public record RejectDiagnostic(RejectCategory category, String reason,
                                   String structureId, ResourceKey<Level> dimension, ChunkPos triggerChunk,
                                   BlockPos locateAnchor, BlockPos plannedOrigin, String biomeId, List<String> biomeTokens,
                                   int footprintPositions, int minSurfaceY, int maxSurfaceY,
                                   int matchedPositions, int sourcePositions, double requiredConformity,
                                   LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample,
                                   int configuredMaxSurfaceDelta,
                                   LegacyWorldgenPlacement.OldSelectiveSurfaceResult oldSelectiveSurface)
    {
        /**
         * Leaves out the configured delta and the selective-surface result, which default to 0 and
         * null.
         */
        public RejectDiagnostic(RejectCategory category, String reason,
                                String structureId, ResourceKey<Level> dimension, ChunkPos triggerChunk,
                                BlockPos locateAnchor, BlockPos plannedOrigin, String biomeId, List<String> biomeTokens,
                                int footprintPositions, int minSurfaceY, int maxSurfaceY,
                                int matchedPositions, int sourcePositions, double requiredConformity,
                                LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample)
        {
            this(category, reason, structureId, dimension, triggerChunk, locateAnchor, plannedOrigin, biomeId, biomeTokens,
                    footprintPositions, minSurfaceY, maxSurfaceY, matchedPositions, sourcePositions, requiredConformity, oldSurfaceSample,
                    0, null);
        }

        /**
         * Turns nulls into empty values and a missing category into UNKNOWN. locateAnchor is
         * derived from triggerChunk when possible and otherwise falls back to BlockPos.ZERO, while
         * plannedOrigin may stay null. Position counts and the delta are clamped at zero, but the
         * surface Y values may be negative.
         */
        public RejectDiagnostic
        {
            category = category == null ? RejectCategory.UNKNOWN : category;
            reason = reason == null ? "" : reason;
            structureId = structureId == null ? "" : structureId;
            triggerChunk = triggerChunk == null && locateAnchor != null ? ChunkPos.containing(locateAnchor) : triggerChunk;
            locateAnchor = locateAnchor == null && triggerChunk != null ? RCNaturalStructurePlanner.locateAnchor(triggerChunk) : locateAnchor;
            locateAnchor = locateAnchor == null ? BlockPos.ZERO : locateAnchor.immutable();
            plannedOrigin = plannedOrigin == null ? null : plannedOrigin.immutable();
            biomeId = biomeId == null ? "" : biomeId;
            biomeTokens = biomeTokens == null ? List.of() : List.copyOf(biomeTokens);
            footprintPositions = Math.max(0, footprintPositions);
            sourcePositions = Math.max(0, sourcePositions);
            matchedPositions = Math.max(0, matchedPositions);
            configuredMaxSurfaceDelta = Math.max(0, configuredMaxSurfaceDelta);
        }

        /**
         * Height range across the surface footprint, or zero when no footprint positions were
         * recorded, as for conformity rejects. Example: min 62 and max 71 give 9.
         */
        public int surfaceSpread()
        {
            return footprintPositions <= 0 ? 0 : maxSurfaceY - minSurfaceY;
        }

        /**
         * True only when an old-style sample was computed, is supported and passes.
         */
        public boolean oldStyleSampleLikelyPasses()
        {
            return oldSurfaceSample != null && oldSurfaceSample.supported() && oldSurfaceSample.passes();
        }
    }

    private record BiomeDiagnostic(String biomeId, List<String> tokens)
    {
        private BiomeDiagnostic
        {
            biomeId = biomeId == null ? "" : biomeId;
            tokens = tokens == null ? List.of() : List.copyOf(tokens);
        }
    }

    /**
     * The factories set exactly one side: accepted carries a placement and no diagnostic, rejected
     * carries an empty placement and a diagnostic.
     */
    private record PlanResult(Optional<PlannedPlacement> placement, RejectDiagnostic diagnostic)
    {
        private static PlanResult accepted(PlannedPlacement placement)
        {
            return new PlanResult(Optional.of(placement), null);
        }

        private static PlanResult rejected(RejectDiagnostic diagnostic)
        {
            return new PlanResult(Optional.empty(), diagnostic);
        }

        /**
         * A missing diagnostic reads as UNKNOWN.
         */
        private RejectCategory category()
        {
            return diagnostic == null ? RejectCategory.UNKNOWN : diagnostic.category();
        }
    }

    public record DiagnosticsSnapshot(long calls, long cheapRejects, long terrainChecks, long terrainRejects, long accepted, long totalNanos, long maxNanos)
    {
        /**
         * Integer division at each step. Example: 3 calls and 4,500,000 ns give 1,500,000 ns per
         * call, which is 1500 µs; zero calls give 0.
         */
        public long averageMicros()
        {
            return calls <= 0 ? 0 : totalNanos / calls / 1000L;
        }

        public long maxMicros()
        {
            // Truncates, so 999 ns reads as 0.
            return maxNanos / 1000L;
        }
    }

    /**
     * Every method synchronizes on the instance, so planning calls on different threads update the
     * counters without losing increments.
     */
    private static final class Diagnostics
    {
        private long calls;
        private long cheapRejects;
        private long terrainChecks;
        private long terrainRejects;
        private long accepted;
        private long totalNanos;
        private long maxNanos;

        private synchronized void recordCall()
        {
            calls++;
        }

        private synchronized void recordCheapReject()
        {
            cheapRejects++;
        }

        private synchronized void recordTerrainCheck()
        {
            terrainChecks++;
        }

        private synchronized void recordTerrainReject()
        {
            terrainRejects++;
        }

        /**
         * Negative counts add nothing.
         */
        private synchronized void recordAccepted(long count)
        {
            accepted += Math.max(0, count);
        }

        private synchronized void recordNanos(long nanos)
        {
            totalNanos += Math.max(0L, nanos);
            // The maximum uses the raw duration while the total ignores negative ones.
            maxNanos = Math.max(maxNanos, nanos);
        }

        private synchronized DiagnosticsSnapshot snapshot()
        {
            return new DiagnosticsSnapshot(calls, cheapRejects, terrainChecks, terrainRejects, accepted, totalNanos, maxNanos);
        }
    }

    /**
     * Brings ids to one form for comparison with the locate target set; trimming and lowercasing
     * happen before the suffix check. Example: ' Ruins\Tower.RCST ' becomes 'ruins/tower'.
     */
    private static String normalizeId(String id)
    {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".rcst"))
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        return normalized;
    }

    /**
     * Reads the terrain the chunk generator would produce, without a built chunk, and caches one
     * noise column per X/Z pair. The cache is a plain HashMap without locking, and each planning
     * call creates its own sampler.
     */
    private static final class GeneratedTerrainSampler
    {
        private final ChunkGenerator generator;
        private final LevelHeightAccessor heightAccessor;
        private final RandomState randomState;
        private final Map<Long, NoiseColumn> columns = new HashMap<>();

        private GeneratedTerrainSampler(Structure.GenerationContext context)
        {
            this.generator = context.chunkGenerator();
            this.heightAccessor = context.heightAccessor();
            this.randomState = context.randomState();
        }

        /**
         * Starts from the generator heightmap. With a surface ray and a supported expression, it
         * scans down from that height, capped at the top block, and returns the Y just above the
         * first matching block. Example: heightmap 70, leaves from 69 to 65 over grass at 64,
         * expression blocks:movement&!is:foliage gives 65. With no match it keeps the heightmap
         * value.
         */
        private int surfaceHeight(LegacyNaturalGenerationInfo generationInfo, int x, int z)
        {
            int heightmapY = generator.getBaseHeight(x, z, heightmapType(generationInfo), heightAccessor, randomState);
            if (generationInfo.surfaceRayKind() == LegacyNaturalGenerationInfo.SurfaceRayKind.NONE
                    || !supportsSurfaceDestExpression(generationInfo.surfaceDestExpression()))
                return heightmapY;

            int minY = heightAccessor.getMinY();
            int maxY = heightAccessor.getMinY() + heightAccessor.getHeight() - 1;
            for (int y = Math.min(maxY, heightmapY); y >= minY; y--)
            {
                BlockState state = blockState(new BlockPos(x, y, z));
                if (matchesSurfaceDestExpression(state, generationInfo.surfaceDestExpression()))
                    return y + 1;
            }

            return heightmapY;
        }

        private BlockState blockState(BlockPos pos)
        {
            // A Y outside the build range reads as air, and so does any exception from the
            // generator, so callers always get a state.
            if (pos.getY() < heightAccessor.getMinY() || pos.getY() >= heightAccessor.getMinY() + heightAccessor.getHeight())
                return Blocks.AIR.defaultBlockState();

            try
            {
                return column(pos.getX(), pos.getZ()).getBlock(pos.getY());
            }
            catch (RuntimeException ignored)
            {
                return Blocks.AIR.defaultBlockState();
            }
        }

        private NoiseColumn column(int x, int z)
        {
            // X fills the high 32 bits and Z the low 32; masking Z keeps a negative Z from
            // sign-extending over X. Example: x = 1, z = -1 gives 0x00000001FFFFFFFF.
            long key = (((long) x) << 32) ^ (z & 0xffffffffL);
            // Each column is fetched from the generator once per sampler and reused by later
            // height and block reads.
            return columns.computeIfAbsent(key, ignored -> generator.getBaseColumn(x, z, heightAccessor, randomState));
        }

        /**
         * Underwater-floor structures measure from the ocean floor, and all others from the world
         * surface, where water counts as surface.
         */
        private static Heightmap.Types heightmapType(LegacyNaturalGenerationInfo generationInfo)
        {
            return generationInfo.placementKind() == LegacyNaturalGenerationInfo.PlacementKind.UNDERWATER_FLOOR
                    ? Heightmap.Types.OCEAN_FLOOR_WG
                    : Heightmap.Types.WORLD_SURFACE_WG;
        }

        /**
         * Only these normalized expressions have a matcher; any other one makes surfaceHeight keep
         * the heightmap value. An empty expression is supported and matches any non-air block.
         */
        private static boolean supportsSurfaceDestExpression(String expression)
        {
            String normalized = normalizeExpression(expression);
            return normalized.isBlank()
                    || "blocks:movement&!is:foliage".equals(normalized)
                    || "(blocks:movement&!is:foliage)|is:liquid".equals(normalized)
                    || "!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)
                    || "is:liquid".equals(normalized);
        }

        /**
         * Maps each supported expression to a BlockState test, where foliage means the leaves,
         * flowers, saplings or crops tags; anything else falls back to non-air.
         */
        private static boolean matchesSurfaceDestExpression(BlockState state, String expression)
        {
            String normalized = normalizeExpression(expression);
            if (normalized.isBlank())
                return !state.isAir();
            if ("blocks:movement&!is:foliage".equals(normalized))
                return state.blocksMotion() && !isFoliage(state);
            if ("(blocks:movement&!is:foliage)|is:liquid".equals(normalized))
                return (state.blocksMotion() && !isFoliage(state)) || !state.getFluidState().isEmpty();
            // Solid ground only: not air, not foliage, not replaceable, and no fluid.
            if ("!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized))
                return !state.isAir() && !isFoliage(state) && !state.canBeReplaced() && state.getFluidState().isEmpty();
            if ("is:liquid".equals(normalized))
                return !state.getFluidState().isEmpty();
            return !state.isAir();
        }

        private static boolean isFoliage(BlockState state)
        {
            return state.is(BlockTags.LEAVES)
                    || state.is(BlockTags.FLOWERS)
                    || state.is(BlockTags.SAPLINGS)
                    || state.is(BlockTags.CROPS);
        }

        /**
         * Trims, lowercases and removes all whitespace, so ' Is : Liquid ' compares equal to
         * 'is:liquid'.
         */
        private static String normalizeExpression(String value)
        {
            return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
        }
    }
}

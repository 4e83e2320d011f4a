/*
 * Predicts where Recurrent Complex natural structures would be placed around a position by
 * replaying the natural structure planner chunk by chunk, without generating anything. A requested
 * id is first resolved against the legacy structure library and validated into a TargetCheck,
 * either as one exact structure or as a numbered family. Three resumable scanners then walk square
 * rings of chunks outward from a center. LocateScanner stops once its best accepted placement is
 * provably nearest. SampleScanner covers the whole radius and gathers statistics, and
 * SurveyScanner runs one SampleScanner after another at spaced centers and merges their results.
 * Each scanner keeps its progress in fields, so callers can call scan again with a time budget and
 * chunk limit, and every result or progress record copies its maps when built.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyDependencyExpression;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class RCNaturalStructureLocator
{
    public static final int DEFAULT_RADIUS_CHUNKS = 100;
    /**
     * Upper clamp applied by every factory here to the requested radius. At 256 the outermost ring
     * holds 2048 chunks and the full square is 513 × 513 = 263,169 chunks, so a full scan is
     * bounded.
     */
    public static final int MAX_RADIUS_CHUNKS = 256;
    public static final int DEFAULT_SURVEY_CENTERS = 3;
    /**
     * Clamp for the survey center count. 25 is exactly the source center plus the complete first
     * ring of 8 and the complete second ring of 16 that surveyCenters produces.
     */
    public static final int MAX_SURVEY_CENTERS = 25;
    /**
     * 750 ms in nanoseconds. The one-shot locate call hands the scanner this whole budget in a
     * single slice, and stoppedEarly quotes it in its messages whatever budget was actually used.
     */
    public static final long TIME_BUDGET_NANOS = 750_000_000L;
    /**
     * 2 ms in nanoseconds, a much smaller slice than TIME_BUDGET_NANOS. The scanners themselves
     * only see whatever budget their caller passes to scan.
     */
    public static final long TICK_BUDGET_NANOS = 2_000_000L;
    public static final int TICK_PROBE_LIMIT = 4;
    /**
     * Cumulative spread cutoffs read by recordSurfaceSpread. A reject counts toward every
     * threshold its spread does not exceed, so a spread of 10 adds one to 12, 16, 24, 32 and 48.
     * surfaceSpreadBucket uses the same edges for its histogram.
     */
    public static final List<Integer> SURFACE_SPREAD_THRESHOLDS = List.of(4, 8, 12, 16, 24, 32, 48);
    /**
     * A single library instance shared by all static methods and every scanner. SELECTOR is built
     * over this same instance, so catalog entries and id lookups see the same set of structures.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    /**
     * Source of the natural generation catalog. Validation, family expansion and suggestions each
     * ask it for a catalog built from the configured structure list.
     */
    private static final LegacyNaturalStructureSelector SELECTOR = new LegacyNaturalStructureSelector(LIBRARY);
    /**
     * Maximum number of nearest rejects kept per sample and per survey. recordDetailedReject and
     * addDetailedReject both keep only the eight closest by their sort order.
     */
    private static final int REJECT_DETAIL_LIMIT = 8;

    private RCNaturalStructureLocator()
    {
    }

    public static LocateResult locate(ServerLevel level, BlockPos source, String requestedId, int radiusChunks)
    {
        return locate(level, source, requestedId, radiusChunks, MatchMode.EXACT);
    }

    /**
     * Runs a complete locate synchronously. The scanner gets TIME_BUDGET_NANOS and no chunk limit
     * in one slice, so the call returns when a proven nearest match is found, the radius is
     * exhausted or the budget runs out. The budget is checked only after each chunk, so the real
     * time can exceed 750 ms by the length of the last probe.
     */
    public static LocateResult locate(ServerLevel level, BlockPos source, String requestedId, int radiusChunks, MatchMode mode)
    {
        long start = System.nanoTime();
        // Creating the scanner also resolves and validates the target, so library loading happens
        // here, before the timed scan.
        LocateScanner scanner = createScanner(level, source, requestedId, radiusChunks, mode);
        // An invalid target returns before any probing. The short failure factory reports
        // searchedRadius as -1 and zero counts.
        if (!scanner.target().ok())
        {
            return LocateResult.failure(scanner.target().status(), scanner.target(), source, scanner.requestedRadius(),
                    elapsed(start), scanner.target().message());
        }

        // With an unlimited chunk count, scan only comes back unfinished when the time budget
        // check fired.
        StepResult step = scanner.scan(level, TIME_BUDGET_NANOS);
        if (step.done())
        {
            return step.result();
        }
        // Reaching this point means the budget cut the scan short. stoppedEarly reports any best
        // placement seen so far as FOUND but unproven. The outer class can read the scanner's
        // private state field because nested members are visible to it.
        return stoppedEarly(scanner.target(), source, scanner.requestedRadius(), scanner.state, elapsed(start), scanner.currentRing());
    }

    /**
     * Clamps the radius, for example -5 becomes 0 and 300 becomes 256, and validates the target
     * against the level's dimension up front. The scanner is returned even when validation failed;
     * its first scan call turns that failure into a cached finished result.
     */
    public static LocateScanner createScanner(ServerLevel level, BlockPos source, String requestedId, int radiusChunks, MatchMode mode)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        // Validation depends on the level only through its dimension key; the level itself is
        // first used when chunks are probed.
        TargetCheck target = checkTarget(requestedId, level.dimension(), mode);
        return new LocateScanner(source, radius, target);
    }

    static LocateScanner createScannerForTests(BlockPos source, int radiusChunks, TargetCheck target)
    {
        // Test hook that takes a ready-made TargetCheck, skipping resolution and configuration
        // checks, but applies the same radius clamp.
        return new LocateScanner(source, Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS)), target);
    }

    public static TargetCheck checkTarget(String requestedId, ResourceKey<Level> dimension)
    {
        return checkTarget(requestedId, dimension, MatchMode.EXACT);
    }

    /**
     * Turns a raw id into a TargetCheck. Every failure is returned as a check with ok() false
     * rather than thrown, so callers only need to test ok() and read status and message.
     */
    public static TargetCheck checkTarget(String requestedId, ResourceKey<Level> dimension, MatchMode mode)
    {
        // A null id becomes the empty string and surrounding whitespace is trimmed, so "
        // castle/tower " and "castle/tower" resolve the same way.
        String requested = requestedId == null ? "" : requestedId.trim();
        // A null mode is treated as EXACT, here and in TargetCheck.failure.
        MatchMode effectiveMode = mode == null ? MatchMode.EXACT : mode;
        // The raw requestedId is passed alongside the trimmed one, so a blank request is reported
        // with exactly what the caller sent, which may be null.
        TargetCheck commonFailure = commonTargetFailure(requestedId, requested, dimension, effectiveMode);
        if (commonFailure != null)
        {
            return commonFailure;
        }

        // Configuration and dimension gates have already passed at this point; only library lookup
        // and per-structure validation remain.
        return effectiveMode == MatchMode.FAMILY
                ? checkFamilyTarget(requested, dimension)
                : checkExactTarget(requested, dimension);
    }

    /**
     * Returns null when nothing blocks the search. The checks run in this order and the first hit
     * wins: blank id, worldgen disabled, native natural structure path disabled, then any
     * dimension other than the Overworld or Nether.
     */
    private static TargetCheck commonTargetFailure(String requestedId, String requested, ResourceKey<Level> dimension, MatchMode mode)
    {
        if (requested.isBlank())
        {
            return TargetCheck.failure(Status.UNKNOWN, mode, requestedId, "Structure id is blank.");
        }
        if (!RCConfig.legacyWorldgenEnabled())
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested, "RC natural generation is disabled by worldgen.enabled=false.");
        }
        if (!RCConfig.legacyWorldgenNativeNaturalStructure())
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested,
                    "Predictive RC locate follows the native natural structure path, but worldgen.nativeNaturalStructure=false.");
        }
        // Uses equals on the constant keys, so a null dimension fails here and is printed as
        // <unknown> by dimensionName.
        if (!Level.OVERWORLD.equals(dimension) && !Level.NETHER.equals(dimension))
        {
            return TargetCheck.failure(Status.WRONG_DIMENSION, mode, requested,
                    "Predictive RC natural locate is only active in the Overworld and Nether; current dimension is " + dimensionName(dimension) + ".");
        }
        return null;
    }

    /**
     * Resolves the request to one library id, loads that structure, validates it for natural
     * generation in this dimension, and builds an exact TargetCheck whose only matching id is the
     * normalized id stored in the loaded structure.
     */
    private static TargetCheck checkExactTarget(String requested, ResourceKey<Level> dimension)
    {
        Resolution resolution = resolveTarget(requested);
        // UNKNOWN and AMBIGUOUS resolutions are passed through with their candidate list, so an
        // ambiguous request shows the user the full ids to choose from.
        if (resolution.status != Status.FOUND)
        {
            return TargetCheck.failure(resolution.status, MatchMode.EXACT, requested, resolution.message, resolution.matches);
        }

        LegacyConversionReport report = new LegacyConversionReport();
        LegacyStructure structure;
        try
        {
            // Loading uses the resolved display id, which may differ in case, folder or suffix
            // from what the user typed.
            Optional<LegacyStructure> loaded = LIBRARY.load(resolution.displayId, report);
            // An empty Optional after a successful resolution is reported as UNKNOWN with the same
            // wording as an id that never resolved.
            if (loaded.isEmpty())
            {
                return TargetCheck.failure(Status.UNKNOWN, MatchMode.EXACT, requested, "No RC structure id matched '" + requested + "'.");
            }
            structure = loaded.get();
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            // I/O and conversion failures keep the exception message so the cause is visible in
            // the response.
            return TargetCheck.failure(Status.LOAD_FAILED, MatchMode.EXACT, requested,
                    "Could not load RC structure '" + resolution.displayId + "': " + e.getMessage());
        }
        catch (RuntimeException e)
        {
            // Any other runtime failure while loading is reported as LOAD_FAILED without the
            // exception text.
            return TargetCheck.failure(Status.LOAD_FAILED, MatchMode.EXACT, requested,
                    "Could not inspect RC structure '" + resolution.displayId + "'.");
        }

        // Exact mode parses generation info from the loaded structure itself; family mode uses the
        // info already attached to each catalog entry.
        TargetCheck validation = validateStructureTarget(MatchMode.EXACT, requested, resolution.displayId, structure,
                LegacyNaturalGenerationInfo.parse(structure), dimension);
        if (!validation.ok())
        {
            return validation;
        }
        // The result is rebuilt from the loaded structure's own id, so scanning compares planner
        // ids against the id inside the file rather than the display path.
        String normalizedStructureId = normalizeId(structure.id());
        return TargetCheck.ok(requested, resolution.displayId, structure.id(), normalizedStructureId, validation.generationInfo());
    }

    /**
     * Family mode treats a request such as castle/tower2 as the root castle/tower and targets
     * every catalog structure whose basename is tower or tower followed only by digits, under the
     * castle/ prefix. Each member is validated on its own, and the family succeeds when at least
     * one member passes.
     */
    private static TargetCheck checkFamilyTarget(String requested, ResourceKey<Level> dimension)
    {
        FamilyRoot root = FamilyRoot.from(requested);
        // The library check only separates an unknown family (UNKNOWN) from a known family with no
        // catalog entries (NOT_NATURAL). Only catalog entries are validated and searched.
        List<String> availableFamilyIds = LIBRARY.availableIds().stream()
                .filter(id -> root.matches(normalizeId(id)))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        if (availableFamilyIds.isEmpty())
        {
            return TargetCheck.failure(Status.UNKNOWN, MatchMode.FAMILY, requested, "No RC structure family matched '" + requested + "'.");
        }

        // The catalog is requested with the configured structure list; validateStructureTarget
        // still applies configuredWorldgenAllows to each entry.
        LegacyNaturalStructureSelector.Catalog catalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures());
        List<LegacyNaturalStructureSelector.Entry> familyEntries = catalog.entries().stream()
                .filter(entry -> root.matches(normalizeId(entry.structure().id())))
                .toList();
        if (familyEntries.isEmpty())
        {
            return TargetCheck.failure(Status.NOT_NATURAL, MatchMode.FAMILY, requested,
                    "RC structure family '" + root.displayName() + "' has no current supported natural generation entries.");
        }

        List<String> includedIds = new ArrayList<>();
        Set<String> normalizedIds = new LinkedHashSet<>();
        TargetCheck firstFailure = null;
        // Members are validated in catalog order. Passing members join the target, and only the
        // first failure is kept to explain a family in which every member failed.
        for (LegacyNaturalStructureSelector.Entry entry : familyEntries)
        {
            TargetCheck validation = validateStructureTarget(MatchMode.FAMILY, requested, entry.structure().id(),
                    entry.structure(), entry.generationInfo(), dimension);
            if (validation.ok())
            {
                includedIds.add(entry.structure().id());
                // The set drops duplicates that normalize alike, such as a .rcst and a plain
                // spelling of the same id.
                normalizedIds.add(normalizeId(entry.structure().id()));
            }
            else if (firstFailure == null)
            {
                firstFailure = validation;
            }
        }

        // An empty include list means every member failed, so the first member's own reason, for
        // example WRONG_DIMENSION, is returned instead of a generic message.
        if (includedIds.isEmpty())
        {
            return firstFailure != null
                    ? firstFailure
                    : TargetCheck.failure(Status.NOT_NATURAL, MatchMode.FAMILY, requested,
                            "RC structure family '" + root.displayName() + "' has no eligible natural generation entries in this dimension/config.");
        }

        // Included ids are sorted case-insensitively for display, while matching uses the
        // normalized set.
        List<String> sortedIncluded = includedIds.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
        // The slow-search category and target categories cover all family catalog entries,
        // including members that failed validation above. Categories rare and common give rare;
        // any ultrarare member gives ultrarare.
        String slowSearchCategory = slowSearchCategory(familyEntries.stream().map(entry -> entry.generationInfo().generationCategory()).toList());
        List<String> targetCategories = familyEntries.stream()
                .map(entry -> LegacyWorldgenSpacing.normalizeCategory(entry.generationInfo().generationCategory()))
                .distinct()
                .toList();
        // For a family, displayId and structureId are both the display root, so messages read
        // "family castle/tower" through targetDescription.
        return TargetCheck.familyOk(requested, root.displayName(), root.displayName(), root.normalizedRoot(),
                List.copyOf(normalizedIds), sortedIncluded, slowSearchCategory, targetCategories);
    }

    /**
     * Applies the per-structure gates in a fixed order and returns the first failure: dependency
     * expression, presence of a natural generation entry, a predictable placer, positive dimension
     * weight, the configured allow list, positive generation weight, a positive global frequency
     * multiplier, a positive category multiplier, and finally membership in the selector catalog.
     * The order decides which status the user sees when several gates fail at once.
     */
    private static TargetCheck validateStructureTarget(MatchMode mode, String requested, String displayId,
                                                       LegacyStructure structure,
                                                       LegacyNaturalGenerationInfo generationInfo,
                                                       ResourceKey<Level> dimension)
    {
        LegacyDependencyExpression.Evaluation dependency = LegacyDependencyExpression.evaluate(structure);
        if (!dependency.matches())
        {
            return TargetCheck.failure(Status.DEPENDENCY_DISABLED, mode, requested,
                    "RC structure '" + structure.id() + "' is disabled by its dependency expression: " + dependency.summary());
        }
        if (!generationInfo.naturalGenerationPresent())
        {
            return TargetCheck.failure(Status.NOT_NATURAL, mode, requested,
                    "RC structure '" + structure.id() + "' has no natural generation entry.");
        }
        if (!generationInfo.placementSupported())
        {
            return TargetCheck.failure(Status.UNSUPPORTED, mode, requested,
                    "RC structure '" + structure.id() + "' uses a natural placer this port cannot predict yet.");
        }
        // A weight of exactly zero counts as ineligible, as do negative weights.
        if (generationInfo.dimensionWeight(dimension) <= 0.0)
        {
            return TargetCheck.failure(Status.WRONG_DIMENSION, mode, requested,
                    "RC structure '" + structure.id() + "' is not eligible in " + dimensionName(dimension) + ".");
        }
        // Both the display id and the structure's internal id are checked, so either spelling in
        // the config allows the structure.
        if (!configuredWorldgenAllows(displayId, structure.id()))
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested,
                    "RC structure '" + structure.id() + "' is excluded by worldgen.allowedStructureIds.");
        }
        if (generationInfo.generationWeight() <= 0.0)
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested,
                    "RC structure '" + structure.id() + "' has natural generation weight 0.");
        }
        if (RCConfig.legacyWorldgenNaturalFrequencyMultiplier() <= 0.0)
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested,
                    "RC natural generation is disabled by worldgen.balance.naturalFrequencyMultiplier=0.");
        }
        // The category is normalized before the multiplier lookup, the same way targetCategories
        // are normalized, so config key, message and scan comparisons agree.
        String category = LegacyWorldgenSpacing.normalizeCategory(generationInfo.generationCategory());
        if (RCConfig.legacyWorldgenCategoryMultiplier(category) <= 0.0)
        {
            return TargetCheck.failure(Status.CONFIG_DISABLED, mode, requested,
                    "RC natural category '" + category + "' is disabled by worldgen.balance." + category + "=0.");
        }
        String normalizedStructureId = normalizeId(structure.id());
        // The catalog is fetched again on every validation, which in family mode means once per
        // member. Membership compares normalized ids.
        boolean inCatalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures()).entries().stream()
                .anyMatch(entry -> normalizeId(entry.structure().id()).equals(normalizedStructureId));
        if (!inCatalog)
        {
            return TargetCheck.failure(Status.NOT_NATURAL, mode, requested,
                    "RC structure '" + structure.id() + "' is not in the current supported natural generation catalog.");
        }
        // Passes the generation info on so exact and family callers can derive slow-search and
        // target categories from it.
        return TargetCheck.ok(mode, requested, displayId, structure.id(), normalizedStructureId, generationInfo);
    }

    /**
     * Builds the suggestion list: every catalog structure id plus any library id that shares a
     * basename with a catalog entry, so copies of a structure in other folders are offered too.
     * The list is sorted case-insensitively.
     */
    public static List<String> suggestableNaturalIds()
    {
        try
        {
            LegacyNaturalStructureSelector.Catalog catalog = SELECTOR.catalog(RCConfig.legacyWorldgenCanaryStructures());
            Map<String, String> suggestions = new LinkedHashMap<>();
            for (LegacyNaturalStructureSelector.Entry entry : catalog.entries())
            {
                // Keys are normalized ids and putIfAbsent keeps the first spelling, so catalog
                // spellings win over library spellings of the same id.
                suggestions.putIfAbsent(normalizeId(entry.structure().id()), entry.structure().id());
            }

            // Basenames only, so castle/tower in the catalog makes ruins/tower from the library
            // eligible as well.
            List<String> eligibleBasenames = catalog.entries().stream()
                    .map(entry -> basename(normalizeId(entry.structure().id())))
                    .distinct()
                    .toList();
            for (String displayId : LIBRARY.availableIds())
            {
                String normalized = normalizeId(displayId);
                if (eligibleBasenames.contains(basename(normalized)))
                {
                    suggestions.putIfAbsent(normalized, displayId);
                }
            }
            return suggestions.values().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.debug("Could not build natural RC locate suggestions", e);
            return LIBRARY.availableIds();
        }
    }

    /**
     * Probes one chunk and folds its results into state. Aggregate selections are what the
     * aggregate natural selector picked before terrain checks; planned placements are the ones
     * that survived. A selection of the target counts toward matchingPlacements, and a selection
     * of anything else can become nearestDifferent. Only planned target placements count as
     * accepted and compete for best, by horizontal distance from source.
     */
    private static void scanChunk(ProbePlanner planner, BlockPos source, ChunkPos chunk, TargetCheck target, SearchState state)
    {
        RCNaturalStructurePlanner.LocateProbe probe = planner.apply(chunk);
        // Counted before the selections are examined, so checkedChunks includes chunks that
        // produced nothing.
        state.checkedChunks++;
        state.aggregatePlacements += probe.aggregateSelections().size();
        state.targetTerrainRejects += probe.targetTerrainRejects();
        // Chunk parity adds per-chunk biome and eligibility data. It may be null, in which case
        // the biome fallbacks below become empty.
        recordChunkParity(probe.chunkParity(), state);
        String probeBiomeId = probe.chunkParity() == null ? "" : probe.chunkParity().biomeId();
        List<String> probeBiomeTokens = probe.chunkParity() == null ? List.of() : probe.chunkParity().matchedTokens();
        for (RCNaturalStructurePlanner.AggregateSelection selection : probe.aggregateSelections())
        {
            state.aggregateById.merge(selection.structureId(), 1L, Long::sum);
            state.aggregateByCategory.merge(selection.category(), 1L, Long::sum);
            // targetCategory is true for a selection of any structure in the target's categories.
            // Those picked in chunks where the target itself had no eligibility are counted
            // separately for parityExplanation.
            boolean targetCategory = target.targetCategories().contains(selection.category());
            if (targetCategory)
            {
                state.targetCategoryAggregatePlacements += 1L;
                if (probe.chunkParity() != null && !probe.chunkParity().targetEligible())
                {
                    state.targetCategoryAggregateIneligiblePlacements += 1L;
                }
            }
            if (target.matches(selection.structureId()))
            {
                state.matchingPlacements++;
                // A selection's own biome is preferred; when it is blank or its token list empty,
                // the chunk's parity data fills in.
                String biomeId = !selection.biomeId().isBlank() ? selection.biomeId() : probeBiomeId;
                List<String> biomeTokens = !selection.biomeTokens().isEmpty() ? selection.biomeTokens() : probeBiomeTokens;
                recordTargetBiomeSelection(biomeId, biomeTokens, state.targetSelectedByBiome, state.targetSelectedTokenBiomeHits);
                // Target selections skip the nearest-different tracking, so nearestDifferent never
                // names the target itself.
                continue;
            }
            if (targetCategory)
            {
                // Same-category competitors are tallied by id to show which structures took the
                // target's category slots.
                state.sameCategoryAggregateById.merge(selection.structureId(), 1L, Long::sum);
            }
            // The distance is measured to locateAnchor while Best stores markerPlacement. Ties
            // keep the earlier candidate because only a strictly smaller distance replaces it.
            long distanceSqr = horizontalDistanceSqr(source, selection.locateAnchor());
            if (state.nearestDifferent != null && distanceSqr >= state.nearestDifferent.distanceSqr)
            {
                continue;
            }
            state.nearestDifferent = new Best(selection.markerPlacement(), distanceSqr);
        }
        for (RCNaturalStructurePlanner.PlannedPlacement placement : probe.plannedPlacements())
        {
            if (!target.matches(placement.structureId()))
            {
                continue;
            }
            // Every accepted target placement is counted and binned by the chunk's biome, even
            // when it is not the closest.
            state.acceptedTargetPlacements++;
            recordTargetBiomeSelection(probeBiomeId, probeBiomeTokens, state.acceptedTargetByBiome, state.acceptedTargetTokenBiomeHits);
            long distanceSqr = horizontalDistanceSqr(source, placement.locateAnchor());
            // Strictly-smaller replacement: of two placements at the same distance, the one probed
            // first, earlier in ring order, stays best.
            if (state.best != null && distanceSqr >= state.best.distanceSqr)
            {
                continue;
            }
            state.best = new Best(placement, distanceSqr);
        }
        // Diagnostics may be fewer than the probe's reject count, and the remainder is filed under
        // UNKNOWN. For example 3 terrain rejects with 1 SURFACE_SPREAD diagnostic give one
        // SURFACE_SPREAD entry and 2 UNKNOWN.
        long detailedRejects = 0L;
        for (RCNaturalStructurePlanner.RejectDiagnostic diagnostic : probe.rejectDiagnostics())
        {
            detailedRejects++;
            recordRejectDiagnostic(diagnostic, source, state);
        }
        // Clamped at zero so that more diagnostics than counted rejects never produce a negative
        // UNKNOWN tally.
        long unknownRejects = Math.max(0L, probe.targetTerrainRejects() - detailedRejects);
        if (unknownRejects > 0L)
        {
            state.targetRejectByReason.merge(RCNaturalStructurePlanner.RejectCategory.UNKNOWN.displayName(), unknownRejects, Long::sum);
        }
    }

    /**
     * Resumable nearest-match search. Each scan call continues from currentRing and ringIndex,
     * scans chunks ring by ring outward from the source chunk, and stops once the best accepted
     * placement is no farther than anything a later ring could hold. The first finished result is
     * cached, so later calls return it unchanged.
     */
    public static final class LocateScanner
    {
        private final BlockPos source;
        private final ChunkPos center;
        private final int requestedRadius;
        private final TargetCheck target;
        private final SearchState state = new SearchState();
        /**
         * Timing starts at construction, so elapsed times include any delay between creation and
         * the first scan call.
         */
        private final long startNanos = System.nanoTime();
        /**
         * Ring currently being scanned; a value above requestedRadius means every ring has been
         * covered.
         */
        private int currentRing;
        /**
         * Empty means the ring for currentRing is not built yet. Real rings are never empty,
         * holding one chunk for ring 0 and 8r chunks otherwise.
         */
        private List<ChunkPos> ringChunks = List.of();
        private int ringIndex;
        /**
         * Set once the search ends; from then on scan short-circuits to it.
         */
        private LocateResult result;

        private LocateScanner(BlockPos source, int requestedRadius, TargetCheck target)
        {
            // The source is stored immutable so a caller reusing a mutable position cannot move
            // the search center afterwards.
            this.source = source.immutable();
            // Rings are laid out around the chunk containing the source, while distances are
            // measured from the exact source block.
            this.center = ChunkPos.containing(source);
            this.requestedRadius = requestedRadius;
            this.target = target;
        }

        /**
         * No chunk limit: only the time budget ends a slice.
         */
        public StepResult scan(ServerLevel level, long budgetNanos)
        {
            return scan(level, budgetNanos, Integer.MAX_VALUE);
        }

        public StepResult scan(ServerLevel level, long budgetNanos, int maxChunks)
        {
            // Set.copyOf runs inside the lambda, so the matching id set is copied again for each
            // probed chunk. A negative maxChunks becomes 0, which returns a running snapshot
            // without probing.
            return scan(chunk -> RCNaturalStructurePlanner.probeForTargetedLocate(generationContext(level, chunk), Set.copyOf(target.matchingNormalizedIds())), budgetNanos, Math.max(0, maxChunks));
        }

        StepResult scanChunksForTests(Function<ChunkPos, List<RCNaturalStructurePlanner.PlannedPlacement>> planner, int maxChunks)
        {
            // Test hook that wraps plain planned placements into a probe; at least one chunk is
            // scanned per call because maxChunks is raised to 1.
            return scan(chunk -> RCNaturalStructurePlanner.LocateProbe.fromPlanned(planner.apply(chunk)), Long.MAX_VALUE, Math.max(1, maxChunks));
        }

        StepResult scanProbesForTests(Function<ChunkPos, RCNaturalStructurePlanner.LocateProbe> planner, int maxChunks)
        {
            return scan(planner::apply, Long.MAX_VALUE, Math.max(1, maxChunks));
        }

        /**
         * Scans until maxChunks chunks are done or, after at least one chunk, budgetNanos has
         * passed since this call began. Because the budget is checked only after a chunk, every
         * call with maxChunks above zero makes progress even with a zero budget.
         */
        private StepResult scan(ProbePlanner planner, long budgetNanos, int maxChunks)
        {
            if (result != null)
            {
                return StepResult.done(result);
            }
            // A failed target becomes a finished failure result and is cached like any other
            // result.
            if (!target.ok())
            {
                result = LocateResult.failure(target.status(), target, source, requestedRadius, elapsed(startNanos), target.message());
                return StepResult.done(result);
            }

            long sliceStart = System.nanoTime();
            int scannedThisSlice = 0;
            while (scannedThisSlice < maxChunks)
            {
                // This check sits at the top of the loop, so after the final ring completes the
                // result is produced on the next iteration, or on the next call when maxChunks is
                // already used up. With radius 0 and maxChunks 1, the first call scans the center
                // chunk and returns running unless a proven best ends it, and the second call
                // finishes.
                if (currentRing > requestedRadius)
                {
                    result = finishedAfterRadius();
                    return StepResult.done(result);
                }

                // Builds the ring only when needed, so resuming mid-ring keeps the existing list
                // and index.
                prepareRing();
                if (ringIndex < ringChunks.size())
                {
                    scanChunk(planner, source, ringChunks.get(ringIndex++), target, state);
                    scannedThisSlice++;
                }

                // Ring finished: it is recorded as completed, and the current best is tested
                // against everything farther out before moving on.
                if (ringIndex >= ringChunks.size())
                {
                    state.completedRadius = currentRing;
                    if (state.best != null)
                    {
                        // futureLowerBound is the squared axis distance from the source to the
                        // nearest anchor on ring currentRing+1. If that anchor lies 40 blocks away
                        // along the closest axis the bound is 1600, so a best at 30 blocks (900)
                        // is returned as proven nearest while a best at 50 blocks (2500) keeps the
                        // search going.
                        long futureLowerBound = minimumOutsideRingDistanceSqr(source, center, currentRing + 1);
                        if (state.best.distanceSqr <= futureLowerBound)
                        {
                            result = found(state.best, true, "Found nearest normal RC natural " + target.mode().displayName()
                                    + " selection for " + target.targetDescription() + ".");
                            return StepResult.done(result);
                        }
                    }
                    // Resetting the list and index lets prepareRing build the next ring on the
                    // following iteration.
                    currentRing++;
                    ringChunks = List.of();
                    ringIndex = 0;
                }

                // scannedThisSlice > 0 guarantees progress even when the budget is already spent;
                // the clock is this call's sliceStart, not the scanner's start.
                if (scannedThisSlice > 0 && System.nanoTime() - sliceStart >= budgetNanos)
                {
                    return StepResult.running(snapshot());
                }
            }

            // maxChunks reached without finishing, so progress is reported and the caller can
            // resume.
            return StepResult.running(snapshot());
        }

        /**
         * Builds ring chunks lazily. The emptiness test doubles as a "not built" flag because no
         * real ring is empty.
         */
        private void prepareRing()
        {
            if (!ringChunks.isEmpty())
            {
                return;
            }
            ringChunks = ringChunks(center, currentRing);
            ringIndex = 0;
        }

        /**
         * Called once every ring up to requestedRadius has been scanned. A best that was never
         * proven still counts as FOUND with nearestProven false, because the whole radius was
         * checked; without a best, the NOT_FOUND message explains why using the parity counts,
         * whether the target was ever selected, and the nearest non-target candidate.
         */
        private LocateResult finishedAfterRadius()
        {
            if (state.best != null)
            {
                return found(state.best, false, "Found nearest " + target.mode().displayName()
                        + " match within the scanned radius for " + target.targetDescription() + ".");
            }

            // Names the closest non-target selection and its anchor so the user sees what the
            // selector chose instead.
            String different = state.nearestDifferent == null ? "" : " Nearest aggregate RC natural candidate was "
                    + state.nearestDifferent.placement.structureId()
                    + " at " + state.nearestDifferent.placement.locateAnchor().getX()
                    + " " + state.nearestDifferent.placement.locateAnchor().getY()
                    + " " + state.nearestDifferent.placement.locateAnchor().getZ()
                    + "; it did not match " + target.mode().displayName() + " " + target.targetDescription() + ".";
            // When no aggregate candidate was selected at all, that fact replaces the
            // nearest-different sentence.
            String aggregate = state.aggregatePlacements <= 0L
                    ? " No aggregate RC natural candidates were selected in the scanned area."
                    : different;
            // Separates "never chosen by the selector" from "chosen but rejected by terrain", with
            // both counts in the second case.
            String targetReason = state.matchingPlacements <= 0L
                    ? " No aggregate selection chose " + target.targetDescription() + "."
                    : " Aggregate selection chose " + target.targetDescription() + " "
                    + state.matchingPlacements + " time(s), but " + state.targetTerrainRejects
                    + " target candidate(s) were rejected by terrain/placement checks.";
            return LocateResult.failure(Status.NOT_FOUND, target, source, requestedRadius, state.completedRadius, state.checkedChunks,
                    state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects, elapsed(startNanos),
                    "No matching normal aggregate RC natural generation selection of " + target.targetDescription()
                            + " was found within " + requestedRadius + " chunk(s)." + parityExplanation(state, target)
                            + targetReason + aggregate, state.nearestDifferent);
        }

        /**
         * Shared by the proven and radius-exhausted paths; nearestProven and the message are the
         * only differences.
         */
        private LocateResult found(Best best, boolean nearestProven, String message)
        {
            return LocateResult.found(target, best.placement, source, requestedRadius, state.completedRadius,
                    state.checkedChunks, state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects,
                    elapsed(startNanos), best.distanceSqr, nearestProven, message, state.nearestDifferent);
        }

        /**
         * Progress view between slices. Null placements and -1 distances stand for "no candidate
         * yet", and completedRadius stays -1 until ring 0 finishes.
         */
        public LocateProgress snapshot()
        {
            return new LocateProgress(target, source, requestedRadius, state.completedRadius, currentRing,
                    Math.max(0, ringIndex), Math.max(0, ringChunks.size()), state.checkedChunks,
                    state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects,
                    elapsed(startNanos),
                    state.best == null ? null : state.best.placement,
                    state.best == null ? -1L : state.best.distanceSqr,
                    state.nearestDifferent == null ? null : state.nearestDifferent.placement,
                    state.nearestDifferent == null ? -1L : state.nearestDifferent.distanceSqr);
        }

        public TargetCheck target()
        {
            return target;
        }

        public BlockPos source()
        {
            return source;
        }

        public int requestedRadius()
        {
            return requestedRadius;
        }

        public int currentRing()
        {
            return currentRing;
        }

        public int checkedChunks()
        {
            return state.checkedChunks;
        }
    }

    public static SampleScanner createSampleScanner(ServerLevel level, BlockPos source, String requestedId, int radiusChunks, MatchMode mode)
    {
        return createSampleScanner(level, source, requestedId, radiusChunks, mode, false);
    }

    /**
     * Same radius clamp and target validation as createScanner; detailedRejectDiagnostics is
     * forwarded to the planner on every probe.
     */
    public static SampleScanner createSampleScanner(ServerLevel level, BlockPos source, String requestedId, int radiusChunks,
                                                    MatchMode mode, boolean detailedRejectDiagnostics)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        TargetCheck target = checkTarget(requestedId, level.dimension(), mode);
        return new SampleScanner(source, radius, target, detailedRejectDiagnostics);
    }

    static SampleScanner createSampleScannerForTests(BlockPos source, int radiusChunks, TargetCheck target)
    {
        return createSampleScannerForTests(source, radiusChunks, target, false);
    }

    static SampleScanner createSampleScannerForTests(BlockPos source, int radiusChunks, TargetCheck target, boolean detailedRejectDiagnostics)
    {
        return new SampleScanner(source, Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS)), target, detailedRejectDiagnostics);
    }

    public static SurveyScanner createSurveyScanner(ServerLevel level, BlockPos source, String requestedId,
                                                    int radiusChunks, int centerCount, int spacingChunks, MatchMode mode)
    {
        return createSurveyScanner(level, source, requestedId, radiusChunks, centerCount, spacingChunks, mode, false);
    }

    /**
     * Clamps the radius to 0..256 and the centers to 1..25, and raises the spacing to at least
     * minSurveySpacing so neighbouring sample squares never overlap. For radius 10 and a requested
     * spacing of 5, the spacing becomes 21.
     */
    public static SurveyScanner createSurveyScanner(ServerLevel level, BlockPos source, String requestedId,
                                                    int radiusChunks, int centerCount, int spacingChunks, MatchMode mode,
                                                    boolean detailedRejectDiagnostics)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        int centers = Math.max(1, Math.min(centerCount, MAX_SURVEY_CENTERS));
        // A larger requested spacing is kept as given; only values below the minimum are raised.
        int spacing = Math.max(minSurveySpacing(radius), spacingChunks);
        TargetCheck target = checkTarget(requestedId, level.dimension(), mode);
        return new SurveyScanner(source, radius, centers, spacing, target, detailedRejectDiagnostics);
    }

    /**
     * Test hook applying the same clamps as the public factory but taking a ready-made
     * TargetCheck.
     */
    static SurveyScanner createSurveyScannerForTests(BlockPos source, int radiusChunks, int centerCount,
                                                     int spacingChunks, TargetCheck target)
    {
        return createSurveyScannerForTests(source, radiusChunks, centerCount, spacingChunks, target, false);
    }

    static SurveyScanner createSurveyScannerForTests(BlockPos source, int radiusChunks, int centerCount,
                                                     int spacingChunks, TargetCheck target, boolean detailedRejectDiagnostics)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        int centers = Math.max(1, Math.min(centerCount, MAX_SURVEY_CENTERS));
        int spacing = Math.max(minSurveySpacing(radius), spacingChunks);
        return new SurveyScanner(source, radius, centers, spacing, target, detailedRejectDiagnostics);
    }

    /**
     * Suggested spacing. A sample square is 2r+1 chunks wide, and 2r+32 leaves 31 unscanned chunks
     * between neighbouring squares; radius 10 gives 52.
     */
    public static int defaultSurveySpacing(int radiusChunks)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        return radius * 2 + 32;
    }

    /**
     * Smallest spacing at which squares of side 2r+1 just touch without overlapping. Radius 0
     * gives 1, so single-chunk samples sit side by side.
     */
    public static int minSurveySpacing(int radiusChunks)
    {
        int radius = Math.max(0, Math.min(radiusChunks, MAX_RADIUS_CHUNKS));
        return radius * 2 + 1;
    }

    /**
     * Resumable full-radius sample. It uses the same ring walk as LocateScanner but without the
     * nearest-match early stop, so every chunk within the radius is probed and every statistic in
     * SearchState is filled. The outcome is FOUND when at least one target placement was accepted
     * anywhere in the square.
     */
    public static final class SampleScanner
    {
        private final BlockPos source;
        private final ChunkPos center;
        private final int requestedRadius;
        private final TargetCheck target;
        /**
         * Forwarded to the planner on every probe; it also decides whether the nearest-reject list
         * and surface data have anything to collect.
         */
        private final boolean detailedRejectDiagnostics;
        private final SearchState state = new SearchState();
        private final long startNanos = System.nanoTime();
        private int currentRing;
        private List<ChunkPos> ringChunks = List.of();
        private int ringIndex;
        private SampleResult result;

        private SampleScanner(BlockPos source, int requestedRadius, TargetCheck target, boolean detailedRejectDiagnostics)
        {
            this.source = source.immutable();
            this.center = ChunkPos.containing(source);
            this.requestedRadius = requestedRadius;
            this.target = target;
            this.detailedRejectDiagnostics = detailedRejectDiagnostics;
        }

        public SampleStepResult scan(ServerLevel level, long budgetNanos, int maxChunks)
        {
            // As in LocateScanner, the matching id set is copied for each probed chunk because the
            // copy happens inside the lambda.
            ProbePlanner planner = chunk -> RCNaturalStructurePlanner.probeForTargetedLocate(
                    generationContext(level, chunk),
                    Set.copyOf(target.matchingNormalizedIds()),
                    detailedRejectDiagnostics);
            return scan(planner, budgetNanos, Math.max(0, maxChunks));
        }

        SampleStepResult scanProbesForTests(Function<ChunkPos, RCNaturalStructurePlanner.LocateProbe> planner, int maxChunks)
        {
            return scan(planner::apply, Long.MAX_VALUE, Math.max(1, maxChunks));
        }

        /**
         * Mirrors LocateScanner.scan, including the rules for budget, maxChunks and cached
         * results, but never ends before the last ring.
         */
        private SampleStepResult scan(ProbePlanner planner, long budgetNanos, int maxChunks)
        {
            if (result != null)
            {
                return SampleStepResult.done(result);
            }
            if (!target.ok())
            {
                result = SampleResult.failure(target, source, requestedRadius, elapsed(startNanos), target.message());
                return SampleStepResult.done(result);
            }

            long sliceStart = System.nanoTime();
            int scannedThisSlice = 0;
            while (scannedThisSlice < maxChunks)
            {
                if (currentRing > requestedRadius)
                {
                    result = finishedAfterRadius();
                    return SampleStepResult.done(result);
                }

                prepareRing();
                if (ringIndex < ringChunks.size())
                {
                    scanChunk(planner, source, ringChunks.get(ringIndex++), target, state);
                    scannedThisSlice++;
                }

                // A finished ring only advances here. best is still tracked for the report but
                // never stops the sample early.
                if (ringIndex >= ringChunks.size())
                {
                    state.completedRadius = currentRing;
                    currentRing++;
                    ringChunks = List.of();
                    ringIndex = 0;
                }

                if (scannedThisSlice > 0 && System.nanoTime() - sliceStart >= budgetNanos)
                {
                    return SampleStepResult.running(snapshot());
                }
            }

            return SampleStepResult.running(snapshot());
        }

        private void prepareRing()
        {
            if (!ringChunks.isEmpty())
            {
                return;
            }
            ringChunks = ringChunks(center, currentRing);
            ringIndex = 0;
        }

        /**
         * Builds the final report. The message is short when anything was accepted; otherwise it
         * chains the parity explanation, the target selection story, and either the no-candidate
         * note or the nearest different candidate.
         */
        private SampleResult finishedAfterRadius()
        {
            String different = state.nearestDifferent == null ? ""
                    : " Nearest different aggregate candidate was " + state.nearestDifferent.placement.structureId()
                            + " at " + formatBlockPos(state.nearestDifferent.placement.locateAnchor())
                            + "; it did not match "
                            + target.mode().displayName() + " " + target.targetDescription() + ".";
            String targetReason = state.matchingPlacements <= 0L
                    ? " Target was never selected by aggregate RC natural generation."
                    : " Target was selected by aggregate generation " + state.matchingPlacements + " time(s); "
                            + state.targetTerrainRejects + " target candidate(s) were rejected by terrain/placement checks.";
            String message = state.acceptedTargetPlacements > 0L
                    ? "Completed RC natural sample for " + target.targetDescription() + "."
                    : "No accepted " + target.mode().displayName() + " candidate for "
                            + target.targetDescription() + " was found within " + requestedRadius + " chunk(s)."
                            + parityExplanation(state, target) + targetReason
                            + (state.aggregatePlacements <= 0L
                            ? " No aggregate RC natural candidates were selected in the scanned area."
                            : different);
            // Maps are copied here and again by the record's compact constructor.
            // surfaceRejectMinY is reported as 0 when no reject had footprint data.
            return new SampleResult(state.acceptedTargetPlacements > 0L ? Status.FOUND : Status.NOT_FOUND, target, source,
                    requestedRadius, state.completedRadius, state.checkedChunks, state.aggregatePlacements,
                    state.matchingPlacements, state.targetTerrainRejects, state.acceptedTargetPlacements,
                    elapsed(startNanos),
                    state.best == null ? null : state.best.placement,
                    state.best == null ? -1L : state.best.distanceSqr,
                    state.nearestDifferent == null ? null : state.nearestDifferent.placement,
                    state.nearestDifferent == null ? -1L : state.nearestDifferent.distanceSqr,
                    state.targetEligibleChunks,
                    state.expectedTargetSelections112,
                    state.targetCategoryAggregatePlacements,
                    state.targetCategoryAggregateIneligiblePlacements,
                    Map.copyOf(state.aggregateById),
                    Map.copyOf(state.aggregateByCategory),
                    Map.copyOf(state.sameCategoryAggregateById),
                    Map.copyOf(state.scannedByBiome),
                    Map.copyOf(state.scannedByBiomeToken),
                    Map.copyOf(state.targetRejectByReason),
                    Map.copyOf(state.targetSelectedByBiome),
                    Map.copyOf(state.acceptedTargetByBiome),
                    Map.copyOf(state.rejectedTargetByBiome),
                    Map.copyOf(state.scannedTargetTokenBiomeHits),
                    Map.copyOf(state.targetSelectedTokenBiomeHits),
                    Map.copyOf(state.rejectedTargetTokenBiomeHits),
                    state.surfaceSpreadRejects,
                    normalizedSurfaceRejectMin(state),
                    state.surfaceRejectMaxY,
                    state.surfaceRejectMaxSpread,
                    state.conformityRejects,
                    state.conformityMatchedPositions,
                    state.conformitySourcePositions,
                    state.maxRequiredConformity,
                    state.oldStyleSampleLikelyPassRejects,
                    state.oldStyleSampleAlsoRejects,
                    state.oldSelectiveSurfaceLikelyPassRejects,
                    state.oldSelectiveSurfaceAlsoRejects,
                    Map.copyOf(state.surfaceSpreadBuckets),
                    Map.copyOf(state.surfaceSpreadThresholdPasses),
                    List.copyOf(state.detailedRejects),
                    state.roughModernBiomeRejects,
                    message);
        }

        /**
         * Live copy of counters and maps between slices. It leaves out the old selective surface
         * counts, spread histograms and detailed rejects, which only the final result carries.
         */
        public SampleProgress snapshot()
        {
            return new SampleProgress(target, source, requestedRadius, state.completedRadius, currentRing,
                    Math.max(0, ringIndex), Math.max(0, ringChunks.size()), state.checkedChunks,
                    state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects,
                    state.acceptedTargetPlacements, elapsed(startNanos),
                    state.best == null ? null : state.best.placement,
                    state.best == null ? -1L : state.best.distanceSqr,
                    state.nearestDifferent == null ? null : state.nearestDifferent.placement,
                    state.nearestDifferent == null ? -1L : state.nearestDifferent.distanceSqr,
                    state.targetEligibleChunks,
                    state.expectedTargetSelections112,
                    state.targetCategoryAggregatePlacements,
                    state.targetCategoryAggregateIneligiblePlacements,
                    Map.copyOf(state.aggregateById),
                    Map.copyOf(state.aggregateByCategory),
                    Map.copyOf(state.sameCategoryAggregateById),
                    Map.copyOf(state.scannedByBiome),
                    Map.copyOf(state.scannedByBiomeToken),
                    Map.copyOf(state.targetRejectByReason),
                    Map.copyOf(state.targetSelectedByBiome),
                    Map.copyOf(state.acceptedTargetByBiome),
                    Map.copyOf(state.rejectedTargetByBiome),
                    Map.copyOf(state.scannedTargetTokenBiomeHits),
                    Map.copyOf(state.targetSelectedTokenBiomeHits),
                    Map.copyOf(state.rejectedTargetTokenBiomeHits),
                    state.surfaceSpreadRejects,
                    normalizedSurfaceRejectMin(state),
                    state.surfaceRejectMaxY,
                    state.surfaceRejectMaxSpread,
                    state.conformityRejects,
                    state.conformityMatchedPositions,
                    state.conformitySourcePositions,
                    state.maxRequiredConformity,
                    state.oldStyleSampleLikelyPassRejects,
                    state.oldStyleSampleAlsoRejects,
                    state.roughModernBiomeRejects);
        }

        public TargetCheck target()
        {
            return target;
        }

        public BlockPos source()
        {
            return source;
        }

        public int requestedRadius()
        {
            return requestedRadius;
        }

        public int checkedChunks()
        {
            return state.checkedChunks;
        }

        boolean detailedRejectDiagnosticsForTests()
        {
            return detailedRejectDiagnostics;
        }
    }

    /**
     * Runs complete SampleScanners one at a time, one for each center from surveyCenters, and
     * folds each finished result into SurveyAggregate. Only one sample exists at a time: it is
     * created lazily, discarded when done, and its placements and rejects are re-measured from the
     * survey source rather than from its own center.
     */
    public static final class SurveyScanner
    {
        private final BlockPos source;
        private final ChunkPos sourceCenter;
        private final int requestedRadius;
        private final int centerCount;
        private final int spacingChunks;
        private final TargetCheck target;
        private final boolean detailedRejectDiagnostics;
        /**
         * Fixed at construction; index 0 is always the source chunk.
         */
        private final List<ChunkPos> centers;
        private final SurveyAggregate aggregate = new SurveyAggregate();
        private final long startNanos = System.nanoTime();
        private int currentCenterIndex;
        /**
         * Null between centers; the next scan call creates the sample for currentCenterIndex.
         */
        private SampleScanner currentSample;
        private SurveyResult result;

        private SurveyScanner(BlockPos source, int requestedRadius, int centerCount, int spacingChunks, TargetCheck target,
                              boolean detailedRejectDiagnostics)
        {
            this.source = source.immutable();
            this.sourceCenter = ChunkPos.containing(source);
            this.requestedRadius = requestedRadius;
            this.centerCount = centerCount;
            this.spacingChunks = spacingChunks;
            this.target = target;
            this.detailedRejectDiagnostics = detailedRejectDiagnostics;
            this.centers = surveyCenters(sourceCenter, centerCount, spacingChunks);
        }

        public SurveyStepResult scan(ServerLevel level, long budgetNanos, int maxChunks)
        {
            ProbePlanner planner = chunk -> RCNaturalStructurePlanner.probeForTargetedLocate(
                    generationContext(level, chunk),
                    Set.copyOf(target.matchingNormalizedIds()),
                    detailedRejectDiagnostics);
            return scan(planner, budgetNanos, Math.max(0, maxChunks));
        }

        SurveyStepResult scanProbesForTests(Function<ChunkPos, RCNaturalStructurePlanner.LocateProbe> planner, int maxChunks)
        {
            return scan(planner::apply, Long.MAX_VALUE, Math.max(1, maxChunks));
        }

        /**
         * Each call advances only the current center's sample. When that sample completes, the
         * call merges it and returns without starting the next center, even if budget remains; the
         * following call creates the next sample.
         */
        private SurveyStepResult scan(ProbePlanner planner, long budgetNanos, int maxChunks)
        {
            if (result != null)
            {
                return SurveyStepResult.done(result);
            }
            if (!target.ok())
            {
                result = SurveyResult.failure(target, source, requestedRadius, centerCount, spacingChunks, elapsed(startNanos), target.message());
                return SurveyStepResult.done(result);
            }

            if (currentCenterIndex >= centers.size())
            {
                result = aggregate.finish(target, source, requestedRadius, centerCount, spacingChunks, elapsed(startNanos));
                return SurveyStepResult.done(result);
            }

            if (currentSample == null)
            {
                // Each center gets a fresh SampleScanner with its own SearchState and timer, using
                // the same radius, target and diagnostics flag.
                currentSample = new SampleScanner(centerSource(currentCenterIndex), requestedRadius, target, detailedRejectDiagnostics);
            }

            // The survey's budget and chunk limit go straight to the sample, so a single slice
            // never spans two centers.
            SampleStepResult step = currentSample.scan(planner, budgetNanos, maxChunks);
            if (!step.done())
            {
                return SurveyStepResult.running(snapshot(step.progress()));
            }

            int surveyMinBefore = aggregate.surfaceRejectMinY;
            // Merges the finished sample: counters are summed, maps merged, and placements and
            // detailed rejects re-measured from the survey source.
            aggregate.add(currentCenterIndex, centers.get(currentCenterIndex), step.result(), source);
            // A sample whose surface rejects all had empty footprints reports a placeholder
            // minimum of 0, so the survey minimum keeps its previous value.
            if (currentSample.state.surfaceRejectMinY == Integer.MAX_VALUE)
            {
                aggregate.surfaceRejectMinY = surveyMinBefore;
            }
            // The index advances and the sample is cleared together, so completedCenters and the
            // current center stay in step for snapshots.
            currentCenterIndex++;
            currentSample = null;
            if (currentCenterIndex >= centers.size())
            {
                result = aggregate.finish(target, source, requestedRadius, centerCount, spacingChunks, elapsed(startNanos));
                return SurveyStepResult.done(result);
            }
            // Between centers the progress has no current sample attached.
            return SurveyStepResult.running(snapshot(null));
        }

        public SurveyProgress snapshot()
        {
            return snapshot(currentSample == null ? null : currentSample.snapshot());
        }

        /**
         * The current center is null once every center is done, since currentCenterIndex then
         * equals the list size.
         */
        private SurveyProgress snapshot(SampleProgress currentProgress)
        {
            return aggregate.progress(target, source, requestedRadius, centerCount, spacingChunks,
                    currentCenterIndex, currentCenterIndex < centers.size() ? centers.get(currentCenterIndex) : null,
                    currentProgress, elapsed(startNanos));
        }

        /**
         * Center 0 keeps the caller's exact block position. Other centers start from block 8,8
         * inside their chunk at the source's Y, so a center chunk at (52, -52) starts from block x
         * 840, z -824.
         */
        private BlockPos centerSource(int index)
        {
            if (index == 0)
            {
                return source;
            }
            ChunkPos chunk = centers.get(index);
            return new BlockPos(chunk.getMinBlockX() + 8, source.getY(), chunk.getMinBlockZ() + 8);
        }

        public TargetCheck target()
        {
            return target;
        }

        public BlockPos source()
        {
            return source;
        }

        public int requestedRadius()
        {
            return requestedRadius;
        }

        public int centerCount()
        {
            return centerCount;
        }

        public int spacingChunks()
        {
            return spacingChunks;
        }

        public int checkedChunks()
        {
            // Completed centers plus the live sample, so the count rises steadily during a center.
            return aggregate.checkedChunks + (currentSample == null ? 0 : currentSample.checkedChunks());
        }

        public int completedCenters()
        {
            return aggregate.centerSummaries.size();
        }

        boolean detailedRejectDiagnosticsForTests()
        {
            return detailedRejectDiagnostics;
        }
    }

    /**
     * Returns the chunks on the square ring at Chebyshev distance ring from center: ring 0 is the
     * center alone and ring r has 8r chunks. Top and bottom rows are emitted in pairs for each dx,
     * then the left and right columns without their corners, so no corner appears twice. Ring 1
     * around (0,0) yields (-1,-1), (-1,1), (0,-1), (0,1), (1,-1), (1,1), then (-1,0), (1,0).
     */
    private static List<ChunkPos> ringChunks(ChunkPos center, int ring)
    {
        if (ring <= 0)
        {
            return List.of(center);
        }

        // Exact capacity: two rows of 2r+1 plus two columns of 2r-1 make 8r.
        List<ChunkPos> chunks = new ArrayList<>(ring * 8);
        for (int dx = -ring; dx <= ring; dx++)
        {
            chunks.add(new ChunkPos(center.x() + dx, center.z() - ring));
            chunks.add(new ChunkPos(center.x() + dx, center.z() + ring));
        }
        for (int dz = -ring + 1; dz <= ring - 1; dz++)
        {
            chunks.add(new ChunkPos(center.x() - ring, center.z() + dz));
            chunks.add(new ChunkPos(center.x() + ring, center.z() + dz));
        }
        return chunks;
    }

    public static List<ChunkPos> surveyCentersForTests(ChunkPos sourceCenter, int centerCount, int spacingChunks)
    {
        // Test hook that raises both count and spacing to at least 1 but skips the minimum-spacing
        // rule.
        return surveyCenters(sourceCenter, Math.max(1, centerCount), Math.max(1, spacingChunks));
    }

    /**
     * Lists survey centers as the source chunk followed by square rings in steps of spacingChunks.
     * Each ring runs along z = -ring from x = -ring to ring, then x = +ring from z = -ring+1 to
     * ring, then z = +ring from x = ring-1 down to -ring, then x = -ring from z = ring-1 down to
     * -ring+1. Every ring adds 8·ring centers, and the walk stops mid-ring once centerCount is
     * reached. With source chunk (0,0), count 3 and spacing 52 the result is (0,0), (-52,-52),
     * (0,-52).
     */
    private static List<ChunkPos> surveyCenters(ChunkPos sourceCenter, int centerCount, int spacingChunks)
    {
        List<ChunkPos> centers = new ArrayList<>(Math.max(1, centerCount));
        centers.add(sourceCenter);
        int ring = 1;
        // Every inner loop also tests the count, so the list never exceeds centerCount even
        // partway through a ring side.
        while (centers.size() < centerCount)
        {
            for (int dx = -ring; dx <= ring && centers.size() < centerCount; dx++)
            {
                centers.add(new ChunkPos(sourceCenter.x() + dx * spacingChunks, sourceCenter.z() - ring * spacingChunks));
            }
            for (int dz = -ring + 1; dz <= ring && centers.size() < centerCount; dz++)
            {
                centers.add(new ChunkPos(sourceCenter.x() + ring * spacingChunks, sourceCenter.z() + dz * spacingChunks));
            }
            for (int dx = ring - 1; dx >= -ring && centers.size() < centerCount; dx--)
            {
                centers.add(new ChunkPos(sourceCenter.x() + dx * spacingChunks, sourceCenter.z() + ring * spacingChunks));
            }
            for (int dz = ring - 1; dz >= -ring + 1 && centers.size() < centerCount; dz--)
            {
                centers.add(new ChunkPos(sourceCenter.x() - ring * spacingChunks, sourceCenter.z() + dz * spacingChunks));
            }
            ring++;
        }
        return centers;
    }

    /**
     * Builds the vanilla structure generation context for one chunk from the live level's
     * generator, biome source, random state, the server's structure manager and the world seed.
     * The biome filter admits any biome tagged as Overworld or Nether, the two dimensions
     * commonTargetFailure lets through.
     */
    private static Structure.GenerationContext generationContext(ServerLevel level, ChunkPos chunk)
    {
        ServerChunkCache chunkSource = level.getChunkSource();
        ChunkGenerator generator = chunkSource.getGenerator();
        return new Structure.GenerationContext(level.registryAccess(), generator, generator.getBiomeSource(),
                chunkSource.randomState(), level.getServer().getStructureManager(), level.getSeed(), chunk, level,
                biome -> biome.is(BiomeTags.IS_OVERWORLD) || biome.is(BiomeTags.IS_NETHER));
    }

    static long minimumOutsideRingDistanceSqrForTests(BlockPos source, ChunkPos center, int nextRing)
    {
        return minimumOutsideRingDistanceSqr(source, center, nextRing);
    }

    /**
     * Test hook that fills a fresh SearchState with the given counters and best placement and runs
     * the same reporting as a budget-limited locate.
     */
    static LocateResult stoppedEarlyForTests(TargetCheck target, BlockPos source, int radius, int completedRadius,
                                             int checkedChunks, long aggregatePlacements, long matchingPlacements,
                                             RCNaturalStructurePlanner.PlannedPlacement bestPlacement,
                                             long bestDistanceSqr, long elapsedNanos, int ring)
    {
        SearchState state = new SearchState();
        state.completedRadius = completedRadius;
        state.checkedChunks = checkedChunks;
        state.aggregatePlacements = aggregatePlacements;
        state.matchingPlacements = matchingPlacements;
        if (bestPlacement != null)
        {
            state.best = new Best(bestPlacement, bestDistanceSqr);
        }
        return stoppedEarly(target, source, radius, state, elapsedNanos, ring);
    }

    /**
     * Reports a budget-limited run. A best placement found before the stop becomes FOUND with
     * stoppedEarly set and nearestProven false, since unscanned rings could hold something closer;
     * otherwise the status is STOPPED_EARLY. The message quotes TIME_BUDGET_NANOS, and in the
     * FOUND case names target.structureId, which in family mode is the family root.
     */
    private static LocateResult stoppedEarly(TargetCheck target, BlockPos source, int radius, SearchState state,
                                             long elapsedNanos, int ring)
    {
        if (state.best != null)
        {
            // No nearest-different data is passed on, so a stopped result reports none even if one
            // was seen.
            return LocateResult.foundStoppedEarly(target, state.best.placement, source, radius, state.completedRadius,
                    state.checkedChunks, state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects,
                    elapsedNanos, state.best.distanceSqr, ring,
                    "Found normal RC natural selection for " + target.structureId()
                            + " before the search stopped at the " + millis(TIME_BUDGET_NANOS)
                            + "ms time budget while scanning ring " + ring + ". A closer match may exist in the unfinished search area.");
        }
        return LocateResult.failureStoppedEarly(Status.STOPPED_EARLY, target, source, radius, state.completedRadius,
                state.checkedChunks, state.aggregatePlacements, state.matchingPlacements, state.targetTerrainRejects,
                elapsedNanos, ring, "RC locate search stopped early after reaching the "
                        + millis(TIME_BUDGET_NANOS) + "ms time budget while scanning ring " + ring + ".");
    }

    /**
     * Resolves a request to one library display id in two steps: a full normalized match first,
     * then, only when the request has no slash, a basename match across all folders. Several hits
     * at either step are AMBIGUOUS, listing the candidates. tower resolves to castle/tower when
     * that is the only id named tower, while castle/tower and ruins/tower together are ambiguous.
     */
    private static Resolution resolveTarget(String requested)
    {
        List<String> ids = LIBRARY.availableIds();
        String normalized = normalizeId(requested);
        // Exact matching is by normalized form, so library ids Tower.rcst and tower both match the
        // request tower and are reported as ambiguous.
        List<String> exactMatches = ids.stream()
                .filter(id -> normalizeId(id).equals(normalized))
                .toList();
        if (exactMatches.size() == 1)
        {
            return Resolution.found(exactMatches.get(0));
        }
        if (exactMatches.size() > 1)
        {
            return Resolution.ambiguous(requested, exactMatches);
        }
        // A request with a folder part is treated as a full path, so a mistyped castle/towr never
        // falls back to basename matching.
        if (normalized.contains("/"))
        {
            return Resolution.unknown(requested);
        }

        String basename = basename(normalized);
        // distinct drops repeated display ids before counting, so a duplicated library listing
        // alone does not make a request ambiguous.
        List<String> basenameMatches = ids.stream()
                .filter(id -> basename(normalizeId(id)).equals(basename))
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        if (basenameMatches.size() == 1)
        {
            return Resolution.found(basenameMatches.get(0));
        }
        if (basenameMatches.size() > 1)
        {
            return Resolution.ambiguous(requested, basenameMatches);
        }
        return Resolution.unknown(requested);
    }

    /**
     * An empty configured list allows every structure. Otherwise the display id or the structure's
     * internal id must equal a configured entry after normalization, so Castle\Tower.rcst in the
     * config allows castle/tower.
     */
    private static boolean configuredWorldgenAllows(String displayId, String structureId)
    {
        List<String> configured = RCConfig.legacyWorldgenCanaryStructures();
        if (configured.isEmpty())
        {
            return true;
        }
        String normalizedDisplay = normalizeId(displayId);
        String normalizedStructure = normalizeId(structureId);
        return configured.stream()
                .map(RCNaturalStructureLocator::normalizeId)
                .anyMatch(id -> id.equals(normalizedDisplay) || id.equals(normalizedStructure));
    }

    /**
     * Ignores Y and widens to long before subtracting, so coordinates near the int limits cannot
     * overflow. The result is a squared block distance: dx 30 and dz 40 give 2500.
     */
    private static long horizontalDistanceSqr(BlockPos left, BlockPos right)
    {
        long dx = (long) left.getX() - right.getX();
        long dz = (long) left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Finds how close the next ring can come to the source. Along each of the four axis directions
     * it measures the source coordinate's distance to the locate anchor of the chunk nextRing
     * steps from the center, takes the smallest of the four and squares it. nextRing of 0 or less
     * returns 0.
     */
    private static long minimumOutsideRingDistanceSqr(BlockPos source, ChunkPos center, int nextRing)
    {
        if (nextRing <= 0)
        {
            return 0L;
        }
        long right = Math.abs((long) source.getX() - RCNaturalStructurePlanner.locateAnchor(center.x() + nextRing, center.z()).getX());
        long left = Math.abs((long) source.getX() - RCNaturalStructurePlanner.locateAnchor(center.x() - nextRing, center.z()).getX());
        long down = Math.abs((long) source.getZ() - RCNaturalStructurePlanner.locateAnchor(center.x(), center.z() + nextRing).getZ());
        long up = Math.abs((long) source.getZ() - RCNaturalStructurePlanner.locateAnchor(center.x(), center.z() - nextRing).getZ());
        // Only one coordinate per direction is used, so the value is a single-axis distance rather
        // than a full Euclidean one.
        long nearestAxis = Math.min(Math.min(left, right), Math.min(up, down));
        return nearestAxis * nearestAxis;
    }

    /**
     * Canonical form for comparing ids: trimmed, backslashes turned into slashes, lower-cased in
     * the root locale, and one trailing .rcst removed. Castle\Tower.RCST becomes castle/tower and
     * null becomes the empty string.
     */
    private static String normalizeId(String id)
    {
        String normalized = id == null ? "" : id.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        // The suffix test follows lower-casing, so any capitalization of .rcst is stripped; only
        // one suffix is removed.
        if (normalized.endsWith(".rcst"))
        {
            normalized = normalized.substring(0, normalized.length() - ".rcst".length());
        }
        return normalized;
    }

    /**
     * Re-normalizes its input, so callers may pass raw ids; castle/Tower.rcst gives tower.
     */
    private static String basename(String id)
    {
        String normalized = normalizeId(id);
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    private static String dimensionName(ResourceKey<Level> dimension)
    {
        return dimension == null ? "<unknown>" : dimension.identifier().toString();
    }

    private static String formatBlockPos(BlockPos pos)
    {
        return pos == null ? "<none>" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Adds one chunk's parity data: its biome id and matched tokens are counted as scanned, token
     * hits for the tracked tokens are recorded, eligible chunks are counted, and expected
     * 1.12-style selections are summed as a running double.
     */
    private static void recordChunkParity(RCNaturalStructureRates.ChunkParity chunkParity, SearchState state)
    {
        if (chunkParity == null)
        {
            return;
        }
        // Blank biome ids are not counted, but their tokens still are.
        if (!chunkParity.biomeId().isBlank())
        {
            state.scannedByBiome.merge(chunkParity.biomeId(), 1L, Long::sum);
        }
        for (String token : chunkParity.matchedTokens())
        {
            state.scannedByBiomeToken.merge(token, 1L, Long::sum);
            recordTargetBiomeTokenHit(token, chunkParity.biomeId(), state.scannedTargetTokenBiomeHits);
        }
        if (chunkParity.targetEligible())
        {
            state.targetEligibleChunks++;
        }
        state.expectedTargetSelections112 += chunkParity.expectedTargetSelections();
    }

    /**
     * Files one detailed target reject under its category and biome, then updates
     * category-specific counters. Surface spread rejects feed the Y range, the spread histograms
     * and the comparison with the two older surface checks; water footprint and conformity rejects
     * feed the conformity sums and the highest required conformity. Every diagnostic is then
     * offered to the nearest-rejects list.
     */
    private static void recordRejectDiagnostic(RCNaturalStructurePlanner.RejectDiagnostic diagnostic, BlockPos source,
                                               SearchState state)
    {
        RCNaturalStructurePlanner.RejectCategory category = diagnostic.category();
        state.targetRejectByReason.merge(category.displayName(), 1L, Long::sum);
        recordTargetBiomeSelection(diagnostic.biomeId(), diagnostic.biomeTokens(), state.rejectedTargetByBiome, state.rejectedTargetTokenBiomeHits);
        if (category == RCNaturalStructurePlanner.RejectCategory.SURFACE_SPREAD)
        {
            state.surfaceSpreadRejects++;
            // Rejects with no footprint positions are counted and bucketed but leave the Y range
            // alone, so surfaceRejectMinY keeps its MAX_VALUE sentinel when none had data.
            if (diagnostic.footprintPositions() > 0)
            {
                state.surfaceRejectMinY = Math.min(state.surfaceRejectMinY, diagnostic.minSurfaceY());
                state.surfaceRejectMaxY = Math.max(state.surfaceRejectMaxY, diagnostic.maxSurfaceY());
                state.surfaceRejectMaxSpread = Math.max(state.surfaceRejectMaxSpread, diagnostic.surfaceSpread());
            }
            recordSurfaceSpread(diagnostic.surfaceSpread(), state);
            // The older surface checks are tallied only when they report themselves supported; a
            // pass means this reject would likely have passed that check, a fail means both checks
            // agree on rejecting it.
            if (diagnostic.oldSurfaceSample() != null && diagnostic.oldSurfaceSample().supported())
            {
                if (diagnostic.oldSurfaceSample().passes())
                {
                    state.oldStyleSampleLikelyPassRejects++;
                }
                else
                {
                    state.oldStyleSampleAlsoRejects++;
                }
            }
            if (diagnostic.oldSelectiveSurface() != null && diagnostic.oldSelectiveSurface().effectiveSurface().supported())
            {
                if (diagnostic.oldSelectiveSurface().effectiveSurface().passes())
                {
                    state.oldSelectiveSurfaceLikelyPassRejects++;
                }
                else
                {
                    state.oldSelectiveSurfaceAlsoRejects++;
                }
            }
        }
        // Water footprint and conformity rejects share one set of counters; matched and source
        // positions are summed so an overall ratio can be derived later.
        if (category == RCNaturalStructurePlanner.RejectCategory.WATER_FOOTPRINT
                || category == RCNaturalStructurePlanner.RejectCategory.MATCH_CONFORMITY)
        {
            state.conformityRejects++;
            state.conformityMatchedPositions += diagnostic.matchedPositions();
            state.conformitySourcePositions += diagnostic.sourcePositions();
            state.maxRequiredConformity = Math.max(state.maxRequiredConformity, diagnostic.requiredConformity());
        }
        // Counted for any reject category: the $FOREST token together with a biome id containing
        // grove, old_growth or windswept.
        if (isRoughModernBiome(diagnostic.biomeId(), diagnostic.biomeTokens()))
        {
            state.roughModernBiomeRejects++;
        }
        recordDetailedReject(diagnostic, source, state);
    }

    /**
     * Counts one spread into exactly one bucket and into every threshold it does not exceed;
     * threshold keys are the numbers written as strings.
     */
    private static void recordSurfaceSpread(int spread, SearchState state)
    {
        state.surfaceSpreadBuckets.merge(surfaceSpreadBucket(spread), 1L, Long::sum);
        for (int threshold : SURFACE_SPREAD_THRESHOLDS)
        {
            if (spread <= threshold)
            {
                state.surfaceSpreadThresholdPasses.merge(Integer.toString(threshold), 1L, Long::sum);
            }
        }
    }

    /**
     * Negative spreads are clamped into 0-4. Bucket edges match SURFACE_SPREAD_THRESHOLDS, with
     * 49+ for anything above 48, so a spread of 20 lands in 17-24.
     */
    private static String surfaceSpreadBucket(int spread)
    {
        int safeSpread = Math.max(0, spread);
        if (safeSpread <= 4)
        {
            return "0-4";
        }
        if (safeSpread <= 8)
        {
            return "5-8";
        }
        if (safeSpread <= 12)
        {
            return "9-12";
        }
        if (safeSpread <= 16)
        {
            return "13-16";
        }
        if (safeSpread <= 24)
        {
            return "17-24";
        }
        if (safeSpread <= 32)
        {
            return "25-32";
        }
        if (safeSpread <= 48)
        {
            return "33-48";
        }
        return "49+";
    }

    /**
     * Keeps the REJECT_DETAIL_LIMIT nearest rejects sorted by distance, then structure id, then
     * category, ignoring case. Until the list is full every reject is added; after that a new
     * reject replaces the last, farthest entry only if it sorts strictly before it, so a tie with
     * the farthest leaves the list unchanged.
     */
    private static void recordDetailedReject(RCNaturalStructurePlanner.RejectDiagnostic diagnostic, BlockPos source,
                                             SearchState state)
    {
        DetailedReject detail = DetailedReject.from(diagnostic, horizontalDistanceSqr(source, diagnostic.locateAnchor()));
        if (state.detailedRejects.size() < REJECT_DETAIL_LIMIT)
        {
            state.detailedRejects.add(detail);
            // Re-sorting after every insert keeps the farthest entry at the end, which the
            // replacement step below relies on.
            state.detailedRejects.sort(DetailedReject::compareTo);
            return;
        }

        DetailedReject farthest = state.detailedRejects.get(state.detailedRejects.size() - 1);
        if (detail.compareTo(farthest) < 0)
        {
            state.detailedRejects.set(state.detailedRejects.size() - 1, detail);
            state.detailedRejects.sort(DetailedReject::compareTo);
        }
    }

    /**
     * Counts one event under its biome when the id is non-blank and passes each token to the
     * token-to-biome tally; null token lists are tolerated.
     */
    private static void recordTargetBiomeSelection(String biomeId, List<String> tokens, Map<String, Long> byBiome, Map<String, Long> tokenBiomeHits)
    {
        if (biomeId != null && !biomeId.isBlank())
        {
            byBiome.merge(biomeId, 1L, Long::sum);
        }
        if (tokens != null)
        {
            for (String token : tokens)
            {
                recordTargetBiomeTokenHit(token, biomeId, tokenBiomeHits);
            }
        }
    }

    /**
     * Only $PLAINS, $FOREST and $SWAMP are tallied, keyed as "token -> biome", for example
     * "$FOREST -> minecraft:grove". A missing or blank biome skips the hit entirely.
     */
    private static void recordTargetBiomeTokenHit(String token, String biomeId, Map<String, Long> tokenBiomeHits)
    {
        if (token == null || biomeId == null || biomeId.isBlank())
        {
            return;
        }
        if (!"$PLAINS".equals(token) && !"$FOREST".equals(token) && !"$SWAMP".equals(token))
        {
            return;
        }
        tokenBiomeHits.merge(token + " -> " + biomeId, 1L, Long::sum);
    }

    /**
     * Adds each source count onto the matching target key, creating keys that are missing.
     */
    private static void mergeCounts(Map<String, Long> target, Map<String, Long> source)
    {
        source.forEach((key, value) -> target.merge(key, value, Long::sum));
    }

    private static boolean isRoughModernBiome(String biomeId, List<String> tokens)
    {
        String normalized = biomeId == null ? "" : biomeId.toLowerCase(Locale.ROOT);
        return tokens != null && tokens.contains("$FOREST")
                && (normalized.contains("grove") || normalized.contains("old_growth") || normalized.contains("windswept"));
    }

    /**
     * Builds the sentence comparing expected 1.12-style selections with observed ones; it is empty
     * when no chunk was scanned. At most one hint follows: no eligible chunks at all, or more than
     * half of the target-category selections coming from chunks where the target was ineligible.
     */
    private static String parityExplanation(SearchState state, TargetCheck target)
    {
        if (state.checkedChunks <= 0)
        {
            return "";
        }

        String explanation = " Target had nonzero selector weight in " + state.targetEligibleChunks + "/"
                + state.checkedChunks + " scanned chunk(s). Expected ~"
                + formatDouble(state.expectedTargetSelections112)
                + " 1.12-style pre-terrain target selection(s) from this scanned biome mix; observed "
                + state.matchingPlacements + ".";
        // With 8 target-category selections, 5 ineligible ones trigger the second hint (10 > 8),
        // while 4 do not (8 is not greater than 8).
        if (state.targetEligibleChunks == 0L)
        {
            explanation += " Most or all scanned chunks were outside the target's effective biome/weight rules.";
        }
        else if (state.targetCategoryAggregatePlacements > 0L
                && state.targetCategoryAggregateIneligiblePlacements * 2L > state.targetCategoryAggregatePlacements)
        {
            explanation += " Most " + targetCategoryText(target) + " selections came from chunks where this target had zero biome/weight eligibility.";
        }
        return explanation;
    }

    /**
     * Maps the MAX_VALUE sentinel to 0 for reporting, so 0 can mean either "no data" or a real
     * minimum of 0.
     */
    private static int normalizedSurfaceRejectMin(SearchState state)
    {
        return state.surfaceRejectMinY == Integer.MAX_VALUE ? 0 : state.surfaceRejectMinY;
    }

    /**
     * Joins the target's normalized categories with slashes, or says same-category when none are
     * known.
     */
    private static String targetCategoryText(TargetCheck target)
    {
        if (target.targetCategories().isEmpty())
        {
            return "same-category";
        }
        return String.join("/", target.targetCategories());
    }

    /**
     * Values from 0.001 up to a million print with up to three decimals and trailing zeros
     * removed, so 2.5 prints as 2.5 and 3.0 as 3. Zero, tiny and huge values fall back to three
     * significant digits.
     */
    static String formatDouble(double value)
    {
        if (Math.abs(value) >= 0.001 && Math.abs(value) < 1_000_000.0)
        {
            return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return String.format(Locale.ROOT, "%.3g", value);
    }

    /**
     * Returns ultrarare as soon as any category normalizes to it, otherwise rare if any category
     * is rare, otherwise the empty string.
     */
    private static String slowSearchCategory(List<String> categories)
    {
        boolean rare = false;
        for (String category : categories)
        {
            String normalized = LegacyWorldgenSpacing.normalizeCategory(category);
            if ("ultrarare".equals(normalized))
            {
                return "ultrarare";
            }
            if ("rare".equals(normalized))
            {
                rare = true;
            }
        }
        return rare ? "rare" : "";
    }

    private static long elapsed(long start)
    {
        return System.nanoTime() - start;
    }

    /**
     * Integer division truncates, so 750_000_000 gives 750 and 999_999 gives 0; negative input
     * returns 0.
     */
    public static long millis(long nanos)
    {
        return Math.max(0L, nanos / 1_000_000L);
    }

    /**
     * Outcome codes shared by target checks and every result record; on a TargetCheck only FOUND
     * counts as ok().
     */
    public enum Status
    {
        FOUND,
        UNKNOWN,
        AMBIGUOUS,
        CONFIG_DISABLED,
        DEPENDENCY_DISABLED,
        NOT_NATURAL,
        UNSUPPORTED,
        WRONG_DIMENSION,
        LOAD_FAILED,
        NOT_FOUND,
        STOPPED_EARLY
    }

    public enum MatchMode
    {
        EXACT("exact"),
        FAMILY("family");

        private final String displayName;

        MatchMode(String displayName)
        {
            this.displayName = displayName;
        }

        public String displayName()
        {
            return displayName;
        }
    }

    /**
     * A validated search target. For an exact target matchingNormalizedIds holds one normalized id
     * and generationInfo is present; for a family it holds every eligible member and
     * generationInfo is null. Failures carry empty strings and lists plus status, message and, for
     * AMBIGUOUS, the candidate ids.
     */
    public record TargetCheck(Status status,
                              MatchMode mode,
                              String requestedId,
                              String displayId,
                              String structureId,
                              String normalizedStructureId,
                              List<String> matchingNormalizedIds,
                              List<String> includedStructureIds,
                              List<String> targetCategories,
                              LegacyNaturalGenerationInfo generationInfo,
                              String slowSearchCategory,
                              String message,
                              List<String> matches)
    {
        static TargetCheck ok(String requestedId, String displayId, String structureId, String normalizedStructureId,
                              LegacyNaturalGenerationInfo generationInfo)
        {
            return ok(MatchMode.EXACT, requestedId, displayId, structureId, normalizedStructureId, generationInfo);
        }

        /**
         * slowSearchCategory and targetCategories come from the single generation category; a null
         * info leaves both empty.
         */
        static TargetCheck ok(MatchMode mode, String requestedId, String displayId, String structureId, String normalizedStructureId,
                              LegacyNaturalGenerationInfo generationInfo)
        {
            // The id is normalized again so a caller passing a raw id still gets a comparable
            // form.
            String normalized = normalizeId(normalizedStructureId);
            String slowSearchCategory = generationInfo == null ? "" : RCNaturalStructureLocator.slowSearchCategory(List.of(generationInfo.generationCategory()));
            List<String> targetCategories = generationInfo == null
                    ? List.of()
                    : List.of(LegacyWorldgenSpacing.normalizeCategory(generationInfo.generationCategory()));
            return new TargetCheck(Status.FOUND, mode, requestedId, displayId, structureId, normalized, List.of(normalized),
                    List.of(structureId), targetCategories, generationInfo, slowSearchCategory, "", List.of());
        }

        static TargetCheck familyOk(String requestedId,
                                   String displayId,
                                   String structureId,
                                   String normalizedStructureId,
                                   List<String> matchingNormalizedIds,
                                   List<String> includedStructureIds)
        {
            return familyOk(requestedId, displayId, structureId, normalizedStructureId, matchingNormalizedIds, includedStructureIds, "");
        }

        static TargetCheck familyOk(String requestedId,
                                   String displayId,
                                   String structureId,
                                   String normalizedStructureId,
                                   List<String> matchingNormalizedIds,
                                   List<String> includedStructureIds,
                                   String slowSearchCategory)
        {
            return familyOk(requestedId, displayId, structureId, normalizedStructureId, matchingNormalizedIds,
                    includedStructureIds, slowSearchCategory, List.of());
        }

        /**
         * Normalizes the member ids, drops blanks and duplicates, and normalizes the category
         * names. generationInfo stays null because a family has no single generation entry.
         */
        static TargetCheck familyOk(String requestedId,
                                   String displayId,
                                   String structureId,
                                   String normalizedStructureId,
                                   List<String> matchingNormalizedIds,
                                   List<String> includedStructureIds,
                                   String slowSearchCategory,
                                   List<String> targetCategories)
        {
            List<String> normalized = matchingNormalizedIds.stream()
                    .map(RCNaturalStructureLocator::normalizeId)
                    .filter(value -> !value.isBlank())
                    .distinct()
                    .toList();
            return new TargetCheck(Status.FOUND, MatchMode.FAMILY, requestedId, displayId, structureId,
                    normalizeId(normalizedStructureId), normalized, List.copyOf(includedStructureIds),
                    targetCategories.stream()
                            .map(LegacyWorldgenSpacing::normalizeCategory)
                            .distinct()
                            .toList(),
                    null, slowSearchCategory == null ? "" : slowSearchCategory, "", List.of());
        }

        static TargetCheck failure(Status status, String requestedId, String message)
        {
            return failure(status, MatchMode.EXACT, requestedId, message, List.of());
        }

        static TargetCheck failure(Status status, MatchMode mode, String requestedId, String message)
        {
            return failure(status, mode, requestedId, message, List.of());
        }

        /**
         * Every target field is blanked so a failed check can never match a structure id.
         */
        static TargetCheck failure(Status status, MatchMode mode, String requestedId, String message, List<String> matches)
        {
            return new TargetCheck(status, mode == null ? MatchMode.EXACT : mode, requestedId, "", "", "", List.of(),
                    List.of(), List.of(), null, "", message, List.copyOf(matches));
        }

        public boolean ok()
        {
            return status == Status.FOUND;
        }

        /**
         * The argument is normalized before lookup, so Castle/Tower.rcst matches a target of
         * castle/tower.
         */
        public boolean matches(String structureId)
        {
            return matchingNormalizedIds.contains(normalizeId(structureId));
        }

        public String targetDescription()
        {
            if (mode == MatchMode.FAMILY)
            {
                return "family " + structureId;
            }
            return structureId;
        }

        /**
         * Lists at most six included ids and counts the rest, so nine ids show the first six
         * followed by ", +3 more". An exact target shows its single id and a failed check shows
         * nothing.
         */
        public String includedSummary()
        {
            if (includedStructureIds.isEmpty())
            {
                return "";
            }
            int shown = Math.min(6, includedStructureIds.size());
            String suffix = includedStructureIds.size() > shown ? ", +" + (includedStructureIds.size() - shown) + " more" : "";
            return String.join(", ", includedStructureIds.subList(0, shown)) + suffix;
        }
    }

    /**
     * Final outcome of a locate. placement and distanceSqr are null and -1 on failure;
     * nearestProven is true only when the ring bound proved nothing closer could exist.
     * stoppedEarly with stoppedRing marks a run cut short by the time budget; otherwise
     * stoppedRing is -1.
     */
    public record LocateResult(Status status, TargetCheck target, RCNaturalStructurePlanner.PlannedPlacement placement,
                               BlockPos source, int requestedRadius, int searchedRadius,
                               int checkedChunks, long aggregatePlacements, long matchingPlacements,
                               long targetTerrainRejects,
                               long elapsedNanos, long distanceSqr, boolean nearestProven,
                               boolean stoppedEarly, int stoppedRing, String message,
                               RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                               long nearestDifferentDistanceSqr)
    {
        /**
         * Shorter overload that reports zero terrain rejects and no nearest-different candidate.
         */
        static LocateResult found(TargetCheck target, RCNaturalStructurePlanner.PlannedPlacement placement,
                                  BlockPos source, int requestedRadius, int searchedRadius,
                                  int checkedChunks, long aggregatePlacements, long matchingPlacements,
                                  long elapsedNanos, long distanceSqr, boolean nearestProven, String message)
        {
            return found(target, placement, source, requestedRadius, searchedRadius, checkedChunks,
                    aggregatePlacements, matchingPlacements, 0L, elapsedNanos, distanceSqr, nearestProven, message, null);
        }

        static LocateResult found(TargetCheck target, RCNaturalStructurePlanner.PlannedPlacement placement,
                                  BlockPos source, int requestedRadius, int searchedRadius,
                                  int checkedChunks, long aggregatePlacements, long matchingPlacements,
                                  long targetTerrainRejects, long elapsedNanos, long distanceSqr, boolean nearestProven, String message,
                                  Best nearestDifferent)
        {
            return new LocateResult(Status.FOUND, target, placement, source, requestedRadius, searchedRadius,
                    checkedChunks, aggregatePlacements, matchingPlacements, targetTerrainRejects, elapsedNanos, distanceSqr, nearestProven,
                    false, -1, message,
                    nearestDifferent == null ? null : nearestDifferent.placement,
                    nearestDifferent == null ? -1L : nearestDifferent.distanceSqr);
        }

        static LocateResult foundStoppedEarly(TargetCheck target, RCNaturalStructurePlanner.PlannedPlacement placement,
                                              BlockPos source, int requestedRadius, int searchedRadius,
                                              int checkedChunks, long aggregatePlacements, long matchingPlacements,
                                              long targetTerrainRejects,
                                              long elapsedNanos, long distanceSqr, int stoppedRing, String message)
        {
            return new LocateResult(Status.FOUND, target, placement, source, requestedRadius, searchedRadius,
                    checkedChunks, aggregatePlacements, matchingPlacements, targetTerrainRejects, elapsedNanos, distanceSqr, false, true,
                    stoppedRing, message, null, -1L);
        }

        /**
         * Shortest failure form, used before any scanning: searchedRadius -1 and all counts zero.
         */
        static LocateResult failure(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                                    long elapsedNanos, String message)
        {
            return failure(status, target, source, requestedRadius, -1, 0, 0L, 0L, elapsedNanos, message);
        }

        static LocateResult failure(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                                    int searchedRadius, int checkedChunks, long aggregatePlacements,
                                    long matchingPlacements, long elapsedNanos, String message)
        {
            return failure(status, target, source, requestedRadius, searchedRadius, checkedChunks,
                    aggregatePlacements, matchingPlacements, 0L, elapsedNanos, message, null);
        }

        static LocateResult failure(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                                    int searchedRadius, int checkedChunks, long aggregatePlacements,
                                    long matchingPlacements, long targetTerrainRejects, long elapsedNanos, String message,
                                    Best nearestDifferent)
        {
            return new LocateResult(status, target, null, source, requestedRadius, searchedRadius, checkedChunks,
                    aggregatePlacements, matchingPlacements, targetTerrainRejects, elapsedNanos, -1L, false, false, -1, message,
                    nearestDifferent == null ? null : nearestDifferent.placement,
                    nearestDifferent == null ? -1L : nearestDifferent.distanceSqr);
        }

        static LocateResult failureStoppedEarly(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                                                int searchedRadius, int checkedChunks, long aggregatePlacements,
                                                long matchingPlacements, long targetTerrainRejects,
                                                long elapsedNanos, int stoppedRing, String message)
        {
            return new LocateResult(status, target, null, source, requestedRadius, searchedRadius, checkedChunks,
                    aggregatePlacements, matchingPlacements, targetTerrainRejects, elapsedNanos, -1L, false, true, stoppedRing, message, null, -1L);
        }

        /**
         * Rounds the horizontal Euclidean distance, so 2500 gives 50 and 2 gives 1; the -1
         * sentinel passes through.
         */
        public long distanceBlocks()
        {
            return distanceSqr < 0L ? -1L : Math.round(Math.sqrt(distanceSqr));
        }
    }

    /**
     * Exactly one of result and progress is set: result when done, progress while running.
     */
    public record StepResult(boolean done, LocateResult result, LocateProgress progress)
    {
        static StepResult done(LocateResult result)
        {
            return new StepResult(true, result, null);
        }

        static StepResult running(LocateProgress progress)
        {
            return new StepResult(false, null, progress);
        }
    }

    /**
     * Progress between slices of a LocateScanner. The index and size describe the ring being
     * walked, and the -1 distances mean nothing found yet.
     */
    public record LocateProgress(TargetCheck target, BlockPos source, int requestedRadius, int searchedRadius,
                                 int currentRing, int ringIndex, int ringSize, int checkedChunks,
                                 long aggregatePlacements, long matchingPlacements, long targetTerrainRejects, long elapsedNanos,
                                 RCNaturalStructurePlanner.PlannedPlacement bestPlacement,
                                 long bestDistanceSqr,
                                 RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                                 long nearestDifferentDistanceSqr)
    {
        public long bestDistanceBlocks()
        {
            return bestDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(bestDistanceSqr));
        }

        public long nearestDifferentDistanceBlocks()
        {
            return nearestDifferentDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestDifferentDistanceSqr));
        }
    }

    /**
     * Statistics of one full sample. The compact constructor copies every map and the reject list,
     * so later scanning cannot alter a returned result; Map.copyOf and List.copyOf reject null
     * collections, keys and values.
     */
    public record SampleResult(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                               int searchedRadius, int checkedChunks, long aggregatePlacements, long matchingPlacements,
                               long targetTerrainRejects, long acceptedTargetPlacements,
                               long elapsedNanos, RCNaturalStructurePlanner.PlannedPlacement nearestAcceptedPlacement,
                               long nearestAcceptedDistanceSqr,
                               RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                               long nearestDifferentDistanceSqr,
                               long targetEligibleChunks,
                               double expectedTargetSelections112,
                               long targetCategoryAggregatePlacements,
                               long targetCategoryAggregateIneligiblePlacements,
                               Map<String, Long> aggregateById,
                               Map<String, Long> aggregateByCategory,
                               Map<String, Long> sameCategoryAggregateById,
                               Map<String, Long> scannedByBiome,
                               Map<String, Long> scannedByBiomeToken,
                               Map<String, Long> targetRejectByReason,
                               Map<String, Long> targetSelectedByBiome,
                               Map<String, Long> acceptedTargetByBiome,
                               Map<String, Long> rejectedTargetByBiome,
                               Map<String, Long> scannedTargetTokenBiomeHits,
                               Map<String, Long> targetSelectedTokenBiomeHits,
                               Map<String, Long> rejectedTargetTokenBiomeHits,
                               long surfaceSpreadRejects,
                               int surfaceRejectMinY,
                               int surfaceRejectMaxY,
                               int surfaceRejectMaxSpread,
                               long conformityRejects,
                               long conformityMatchedPositions,
                               long conformitySourcePositions,
                               double maxRequiredConformity,
                               long oldStyleSampleLikelyPassRejects,
                               long oldStyleSampleAlsoRejects,
                               long oldSelectiveSurfaceLikelyPassRejects,
                               long oldSelectiveSurfaceAlsoRejects,
                               Map<String, Long> surfaceSpreadBuckets,
                               Map<String, Long> surfaceSpreadThresholdPasses,
                               List<DetailedReject> detailedRejects,
                               long roughModernBiomeRejects,
                               String message)
    {
        public SampleResult
        {
            aggregateById = Map.copyOf(aggregateById);
            aggregateByCategory = Map.copyOf(aggregateByCategory);
            sameCategoryAggregateById = Map.copyOf(sameCategoryAggregateById);
            scannedByBiome = Map.copyOf(scannedByBiome);
            scannedByBiomeToken = Map.copyOf(scannedByBiomeToken);
            targetRejectByReason = Map.copyOf(targetRejectByReason);
            targetSelectedByBiome = Map.copyOf(targetSelectedByBiome);
            acceptedTargetByBiome = Map.copyOf(acceptedTargetByBiome);
            rejectedTargetByBiome = Map.copyOf(rejectedTargetByBiome);
            scannedTargetTokenBiomeHits = Map.copyOf(scannedTargetTokenBiomeHits);
            targetSelectedTokenBiomeHits = Map.copyOf(targetSelectedTokenBiomeHits);
            rejectedTargetTokenBiomeHits = Map.copyOf(rejectedTargetTokenBiomeHits);
            surfaceSpreadBuckets = Map.copyOf(surfaceSpreadBuckets);
            surfaceSpreadThresholdPasses = Map.copyOf(surfaceSpreadThresholdPasses);
            detailedRejects = List.copyOf(detailedRejects);
        }

        // Failure form: status comes from the target, every counter is zero, distances are -1 and
        // searchedRadius is -1.
        static SampleResult failure(TargetCheck target, BlockPos source, int requestedRadius, long elapsedNanos, String message)
        {
            return new SampleResult(target.status(), target, source, requestedRadius, -1, 0, 0L, 0L, 0L, 0L,
                    elapsedNanos, null, -1L, null, -1L, 0L, 0.0D, 0L, 0L, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), 0L, 0, 0, 0, 0L, 0L, 0L, 0.0D, 0L, 0L, 0L, 0L, Map.of(), Map.of(), List.of(), 0L, message);
        }

        public long nearestAcceptedDistanceBlocks()
        {
            return nearestAcceptedDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestAcceptedDistanceSqr));
        }

        public long nearestDifferentDistanceBlocks()
        {
            return nearestDifferentDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestDifferentDistanceSqr));
        }
    }

    public record SampleStepResult(boolean done, SampleResult result, SampleProgress progress)
    {
        static SampleStepResult done(SampleResult result)
        {
            return new SampleStepResult(true, result, null);
        }

        static SampleStepResult running(SampleProgress progress)
        {
            return new SampleStepResult(false, null, progress);
        }
    }

    /**
     * Mid-sample view with the same counters as SampleResult, minus the histograms, old selective
     * surface counts and the detailed reject list.
     */
    public record SampleProgress(TargetCheck target, BlockPos source, int requestedRadius, int searchedRadius,
                                 int currentRing, int ringIndex, int ringSize, int checkedChunks,
                                 long aggregatePlacements, long matchingPlacements, long targetTerrainRejects,
                                 long acceptedTargetPlacements, long elapsedNanos,
                                 RCNaturalStructurePlanner.PlannedPlacement nearestAcceptedPlacement,
                                 long nearestAcceptedDistanceSqr,
                                 RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                                 long nearestDifferentDistanceSqr,
                                 long targetEligibleChunks,
                                 double expectedTargetSelections112,
                                 long targetCategoryAggregatePlacements,
                                 long targetCategoryAggregateIneligiblePlacements,
                                 Map<String, Long> aggregateById,
                                 Map<String, Long> aggregateByCategory,
                                 Map<String, Long> sameCategoryAggregateById,
                                 Map<String, Long> scannedByBiome,
                                 Map<String, Long> scannedByBiomeToken,
                                 Map<String, Long> targetRejectByReason,
                                 Map<String, Long> targetSelectedByBiome,
                                 Map<String, Long> acceptedTargetByBiome,
                                 Map<String, Long> rejectedTargetByBiome,
                                 Map<String, Long> scannedTargetTokenBiomeHits,
                                 Map<String, Long> targetSelectedTokenBiomeHits,
                                 Map<String, Long> rejectedTargetTokenBiomeHits,
                                 long surfaceSpreadRejects,
                                 int surfaceRejectMinY,
                                 int surfaceRejectMaxY,
                                 int surfaceRejectMaxSpread,
                                 long conformityRejects,
                                 long conformityMatchedPositions,
                                 long conformitySourcePositions,
                                 double maxRequiredConformity,
                                 long oldStyleSampleLikelyPassRejects,
                                 long oldStyleSampleAlsoRejects,
                                 long roughModernBiomeRejects)
    {
        public SampleProgress
        {
            aggregateById = Map.copyOf(aggregateById);
            aggregateByCategory = Map.copyOf(aggregateByCategory);
            sameCategoryAggregateById = Map.copyOf(sameCategoryAggregateById);
            scannedByBiome = Map.copyOf(scannedByBiome);
            scannedByBiomeToken = Map.copyOf(scannedByBiomeToken);
            targetRejectByReason = Map.copyOf(targetRejectByReason);
            targetSelectedByBiome = Map.copyOf(targetSelectedByBiome);
            acceptedTargetByBiome = Map.copyOf(acceptedTargetByBiome);
            rejectedTargetByBiome = Map.copyOf(rejectedTargetByBiome);
            scannedTargetTokenBiomeHits = Map.copyOf(scannedTargetTokenBiomeHits);
            targetSelectedTokenBiomeHits = Map.copyOf(targetSelectedTokenBiomeHits);
            rejectedTargetTokenBiomeHits = Map.copyOf(rejectedTargetTokenBiomeHits);
        }

        public long nearestAcceptedDistanceBlocks()
        {
            return nearestAcceptedDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestAcceptedDistanceSqr));
        }

        public long nearestDifferentDistanceBlocks()
        {
            return nearestDifferentDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestDifferentDistanceSqr));
        }
    }

    /**
     * Per-center row of a survey; its counts are that center's sample alone, not cumulative
     * totals.
     */
    public record SurveyCenterSummary(int index, ChunkPos center, Status status, int checkedChunks,
                                      long targetEligibleChunks, double expectedTargetSelections112,
                                      long aggregatePlacements,
                                      long matchingPlacements, long targetTerrainRejects, long acceptedTargetPlacements,
                                      RCNaturalStructurePlanner.PlannedPlacement nearestAcceptedPlacement,
                                      Map<String, Long> targetRejectByReason)
    {
        public SurveyCenterSummary
        {
            targetRejectByReason = Map.copyOf(targetRejectByReason);
        }
    }

    /**
     * Merged outcome of all survey centers. Counters are sums across centers, and the nearest
     * placements and detailed rejects are measured from the survey source.
     */
    public record SurveyResult(Status status, TargetCheck target, BlockPos source, int requestedRadius,
                               int centerCount, int spacingChunks, int completedCenters, int checkedChunks,
                               long aggregatePlacements, long matchingPlacements, long targetTerrainRejects,
                               long acceptedTargetPlacements,
                               long elapsedNanos,
                               RCNaturalStructurePlanner.PlannedPlacement nearestAcceptedPlacement,
                               long nearestAcceptedDistanceSqr,
                               RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                               long nearestDifferentDistanceSqr,
                               long targetEligibleChunks,
                               double expectedTargetSelections112,
                               long targetCategoryAggregatePlacements,
                               long targetCategoryAggregateIneligiblePlacements,
                               Map<String, Long> aggregateById,
                               Map<String, Long> aggregateByCategory,
                               Map<String, Long> sameCategoryAggregateById,
                               Map<String, Long> scannedByBiome,
                               Map<String, Long> scannedByBiomeToken,
                               Map<String, Long> targetRejectByReason,
                               Map<String, Long> targetSelectedByBiome,
                               Map<String, Long> acceptedTargetByBiome,
                               Map<String, Long> rejectedTargetByBiome,
                               Map<String, Long> scannedTargetTokenBiomeHits,
                               Map<String, Long> targetSelectedTokenBiomeHits,
                               Map<String, Long> rejectedTargetTokenBiomeHits,
                               long surfaceSpreadRejects,
                               int surfaceRejectMinY,
                               int surfaceRejectMaxY,
                               int surfaceRejectMaxSpread,
                               long conformityRejects,
                               long conformityMatchedPositions,
                               long conformitySourcePositions,
                               double maxRequiredConformity,
                               long oldStyleSampleLikelyPassRejects,
                               long oldStyleSampleAlsoRejects,
                               long oldSelectiveSurfaceLikelyPassRejects,
                               long oldSelectiveSurfaceAlsoRejects,
                               Map<String, Long> surfaceSpreadBuckets,
                               Map<String, Long> surfaceSpreadThresholdPasses,
                               List<DetailedReject> detailedRejects,
                               long roughModernBiomeRejects,
                               List<SurveyCenterSummary> centerSummaries,
                               String message)
    {
        public SurveyResult
        {
            aggregateById = Map.copyOf(aggregateById);
            aggregateByCategory = Map.copyOf(aggregateByCategory);
            sameCategoryAggregateById = Map.copyOf(sameCategoryAggregateById);
            scannedByBiome = Map.copyOf(scannedByBiome);
            scannedByBiomeToken = Map.copyOf(scannedByBiomeToken);
            targetRejectByReason = Map.copyOf(targetRejectByReason);
            targetSelectedByBiome = Map.copyOf(targetSelectedByBiome);
            acceptedTargetByBiome = Map.copyOf(acceptedTargetByBiome);
            rejectedTargetByBiome = Map.copyOf(rejectedTargetByBiome);
            scannedTargetTokenBiomeHits = Map.copyOf(scannedTargetTokenBiomeHits);
            targetSelectedTokenBiomeHits = Map.copyOf(targetSelectedTokenBiomeHits);
            rejectedTargetTokenBiomeHits = Map.copyOf(rejectedTargetTokenBiomeHits);
            surfaceSpreadBuckets = Map.copyOf(surfaceSpreadBuckets);
            surfaceSpreadThresholdPasses = Map.copyOf(surfaceSpreadThresholdPasses);
            detailedRejects = List.copyOf(detailedRejects);
            centerSummaries = List.copyOf(centerSummaries);
        }

        static SurveyResult failure(TargetCheck target, BlockPos source, int requestedRadius, int centerCount,
                                    int spacingChunks, long elapsedNanos, String message)
        {
            return new SurveyResult(target.status(), target, source, requestedRadius, centerCount, spacingChunks, 0, 0,
                    0L, 0L, 0L, 0L, elapsedNanos, null, -1L, null, -1L, 0L, 0.0D, 0L, 0L, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), 0L, 0, 0, 0, 0L, 0L, 0L, 0.0D, 0L, 0L, 0L, 0L, Map.of(), Map.of(), List.of(), 0L, List.of(), message);
        }

        public long nearestAcceptedDistanceBlocks()
        {
            return nearestAcceptedDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestAcceptedDistanceSqr));
        }

        public long nearestDifferentDistanceBlocks()
        {
            return nearestDifferentDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestDifferentDistanceSqr));
        }

        // Accepted target placements per aggregate target selection: 3 accepted from 12 selections
        // gives 0.25, and no selections gives 0 instead of dividing by zero.
        public double acceptedPerSelection()
        {
            return matchingPlacements <= 0L ? 0.0D : (double) acceptedTargetPlacements / (double) matchingPlacements;
        }

        // Terrain rejects per aggregate target selection, with the same zero guard.
        public double rejectedPerSelection()
        {
            return matchingPlacements <= 0L ? 0.0D : (double) targetTerrainRejects / (double) matchingPlacements;
        }
    }

    public record SurveyStepResult(boolean done, SurveyResult result, SurveyProgress progress)
    {
        static SurveyStepResult done(SurveyResult result)
        {
            return new SurveyStepResult(true, result, null);
        }

        static SurveyStepResult running(SurveyProgress progress)
        {
            return new SurveyStepResult(false, null, progress);
        }
    }

    /**
     * Survey progress. currentSample is the live sample's own view, or null between centers.
     */
    public record SurveyProgress(TargetCheck target, BlockPos source, int requestedRadius, int centerCount,
                                 int spacingChunks, int completedCenters, int currentCenterIndex,
                                 ChunkPos currentCenter, int checkedChunks,
                                 long aggregatePlacements, long matchingPlacements, long targetTerrainRejects,
                                 long acceptedTargetPlacements, long elapsedNanos,
                                 RCNaturalStructurePlanner.PlannedPlacement nearestAcceptedPlacement,
                                 long nearestAcceptedDistanceSqr,
                                 RCNaturalStructurePlanner.PlannedPlacement nearestDifferentPlacement,
                                 long nearestDifferentDistanceSqr,
                                 long targetEligibleChunks,
                                 double expectedTargetSelections112,
                                 long targetCategoryAggregatePlacements,
                                 long targetCategoryAggregateIneligiblePlacements,
                                 Map<String, Long> aggregateById,
                                 Map<String, Long> aggregateByCategory,
                                 Map<String, Long> sameCategoryAggregateById,
                                 Map<String, Long> scannedByBiome,
                                 Map<String, Long> scannedByBiomeToken,
                                 Map<String, Long> targetRejectByReason,
                                 Map<String, Long> targetSelectedByBiome,
                                 Map<String, Long> acceptedTargetByBiome,
                                 Map<String, Long> rejectedTargetByBiome,
                                 Map<String, Long> scannedTargetTokenBiomeHits,
                                 Map<String, Long> targetSelectedTokenBiomeHits,
                                 Map<String, Long> rejectedTargetTokenBiomeHits,
                                 long surfaceSpreadRejects,
                                 int surfaceRejectMinY,
                                 int surfaceRejectMaxY,
                                 int surfaceRejectMaxSpread,
                                 long conformityRejects,
                                 long conformityMatchedPositions,
                                 long conformitySourcePositions,
                                 double maxRequiredConformity,
                                 long oldStyleSampleLikelyPassRejects,
                                 long oldStyleSampleAlsoRejects,
                                 long roughModernBiomeRejects,
                                 SampleProgress currentSample)
    {
        public SurveyProgress
        {
            aggregateById = Map.copyOf(aggregateById);
            aggregateByCategory = Map.copyOf(aggregateByCategory);
            sameCategoryAggregateById = Map.copyOf(sameCategoryAggregateById);
            scannedByBiome = Map.copyOf(scannedByBiome);
            scannedByBiomeToken = Map.copyOf(scannedByBiomeToken);
            targetRejectByReason = Map.copyOf(targetRejectByReason);
            targetSelectedByBiome = Map.copyOf(targetSelectedByBiome);
            acceptedTargetByBiome = Map.copyOf(acceptedTargetByBiome);
            rejectedTargetByBiome = Map.copyOf(rejectedTargetByBiome);
            scannedTargetTokenBiomeHits = Map.copyOf(scannedTargetTokenBiomeHits);
            targetSelectedTokenBiomeHits = Map.copyOf(targetSelectedTokenBiomeHits);
            rejectedTargetTokenBiomeHits = Map.copyOf(rejectedTargetTokenBiomeHits);
        }

        public long nearestAcceptedDistanceBlocks()
        {
            return nearestAcceptedDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestAcceptedDistanceSqr));
        }

        public long nearestDifferentDistanceBlocks()
        {
            return nearestDifferentDistanceSqr < 0L ? -1L : Math.round(Math.sqrt(nearestDifferentDistanceSqr));
        }
    }

    /**
     * One target reject kept for display. Instances sort by distance from the source, then
     * structure id, then category.
     */
    public record DetailedReject(String structureId,
                                 RCNaturalStructurePlanner.RejectCategory category,
                                 String reason,
                                 ChunkPos triggerChunk,
                                 BlockPos locateAnchor,
                                 BlockPos plannedOrigin,
                                 String biomeId,
                                 List<String> biomeTokens,
                                 long distanceSqr,
                                 int footprintPositions,
                                 int minSurfaceY,
                                 int maxSurfaceY,
                                 int configuredMaxSurfaceDelta,
                                 LegacyWorldgenPlacement.OldSurfaceSampleResult oldSurfaceSample,
                                 LegacyWorldgenPlacement.OldSelectiveSurfaceResult oldSelectiveSurface)
            implements Comparable<DetailedReject>
    {
        /**
         * Fills gaps so every field is usable: null text becomes empty and a null category becomes
         * UNKNOWN. Negative distance, footprint count and configured delta clamp to zero.
         */
        public DetailedReject
        {
            structureId = structureId == null ? "" : structureId;
            category = category == null ? RCNaturalStructurePlanner.RejectCategory.UNKNOWN : category;
            reason = reason == null ? "" : reason;
            // The trigger chunk is derived from the original anchor before the anchor is filled
            // in, so neither value is computed from the other's derived form. When both are
            // missing the anchor becomes BlockPos.ZERO and triggerChunk stays null.
            triggerChunk = triggerChunk == null && locateAnchor != null ? ChunkPos.containing(locateAnchor) : triggerChunk;
            locateAnchor = locateAnchor == null && triggerChunk != null
                    ? RCNaturalStructurePlanner.locateAnchor(triggerChunk)
                    : locateAnchor;
            locateAnchor = locateAnchor == null ? BlockPos.ZERO : locateAnchor.immutable();
            plannedOrigin = plannedOrigin == null ? null : plannedOrigin.immutable();
            biomeId = biomeId == null ? "" : biomeId;
            biomeTokens = biomeTokens == null ? List.of() : List.copyOf(biomeTokens);
            distanceSqr = Math.max(0L, distanceSqr);
            footprintPositions = Math.max(0, footprintPositions);
            configuredMaxSurfaceDelta = Math.max(0, configuredMaxSurfaceDelta);
        }

        static DetailedReject from(RCNaturalStructurePlanner.RejectDiagnostic diagnostic, long distanceSqr)
        {
            return new DetailedReject(diagnostic.structureId(), diagnostic.category(), diagnostic.reason(),
                    diagnostic.triggerChunk(), diagnostic.locateAnchor(), diagnostic.plannedOrigin(),
                    diagnostic.biomeId(), diagnostic.biomeTokens(), distanceSqr, diagnostic.footprintPositions(),
                    diagnostic.minSurfaceY(), diagnostic.maxSurfaceY(), diagnostic.configuredMaxSurfaceDelta(),
                    diagnostic.oldSurfaceSample(), diagnostic.oldSelectiveSurface());
        }

        /**
         * Used when a sample's rejects are re-measured from the survey source; every other field
         * is kept.
         */
        DetailedReject withDistanceSqr(long newDistanceSqr)
        {
            return new DetailedReject(structureId, category, reason, triggerChunk, locateAnchor, plannedOrigin,
                    biomeId, biomeTokens, newDistanceSqr, footprintPositions, minSurfaceY, maxSurfaceY,
                    configuredMaxSurfaceDelta, oldSurfaceSample, oldSelectiveSurface);
        }

        /**
         * Zero without footprint data; otherwise, for example, a minimum Y of 62 and maximum of 75
         * give 13.
         */
        public int spread()
        {
            return footprintPositions <= 0 ? 0 : maxSurfaceY - minSurfaceY;
        }

        public long distanceBlocks()
        {
            return Math.round(Math.sqrt(distanceSqr));
        }

        /**
         * Distance decides first, then structure id ignoring case, then category display name
         * ignoring case, so equal-distance rejects keep a stable order.
         */
        @Override
        public int compareTo(DetailedReject other)
        {
            int byDistance = Long.compare(distanceSqr, other.distanceSqr);
            if (byDistance != 0)
            {
                return byDistance;
            }
            int byStructure = structureId.compareToIgnoreCase(other.structureId);
            if (byStructure != 0)
            {
                return byStructure;
            }
            return category.displayName().compareToIgnoreCase(other.category.displayName());
        }
    }

    /**
     * Mutable tallies owned by a single scanner. scanChunk and its recording helpers fill it, and
     * the scan loops update completedRadius.
     */
    private static final class SearchState
    {
        private int checkedChunks;
        /**
         * -1 until ring 0 has been fully scanned.
         */
        private int completedRadius = -1;
        private long aggregatePlacements;
        private long matchingPlacements;
        private long targetTerrainRejects;
        private long acceptedTargetPlacements;
        private long targetEligibleChunks;
        /**
         * A sum of fractional per-chunk expectations, hence a double.
         */
        private double expectedTargetSelections112;
        private long targetCategoryAggregatePlacements;
        private long targetCategoryAggregateIneligiblePlacements;
        private final Map<String, Long> aggregateById = new LinkedHashMap<>();
        private final Map<String, Long> aggregateByCategory = new LinkedHashMap<>();
        private final Map<String, Long> sameCategoryAggregateById = new LinkedHashMap<>();
        private final Map<String, Long> scannedByBiome = new LinkedHashMap<>();
        private final Map<String, Long> scannedByBiomeToken = new LinkedHashMap<>();
        private final Map<String, Long> targetRejectByReason = new LinkedHashMap<>();
        private final Map<String, Long> targetSelectedByBiome = new LinkedHashMap<>();
        private final Map<String, Long> acceptedTargetByBiome = new LinkedHashMap<>();
        private final Map<String, Long> rejectedTargetByBiome = new LinkedHashMap<>();
        private final Map<String, Long> scannedTargetTokenBiomeHits = new LinkedHashMap<>();
        private final Map<String, Long> targetSelectedTokenBiomeHits = new LinkedHashMap<>();
        private final Map<String, Long> acceptedTargetTokenBiomeHits = new LinkedHashMap<>();
        private final Map<String, Long> rejectedTargetTokenBiomeHits = new LinkedHashMap<>();
        private long surfaceSpreadRejects;
        /**
         * MAX_VALUE sentinel until a surface reject with footprint data arrives; reporting turns
         * it into 0.
         */
        private int surfaceRejectMinY = Integer.MAX_VALUE;
        private int surfaceRejectMaxY;
        private int surfaceRejectMaxSpread;
        private long conformityRejects;
        private long conformityMatchedPositions;
        private long conformitySourcePositions;
        private double maxRequiredConformity;
        private long oldStyleSampleLikelyPassRejects;
        private long oldStyleSampleAlsoRejects;
        private long oldSelectiveSurfaceLikelyPassRejects;
        private long oldSelectiveSurfaceAlsoRejects;
        private long roughModernBiomeRejects;
        private final Map<String, Long> surfaceSpreadBuckets = new LinkedHashMap<>();
        private final Map<String, Long> surfaceSpreadThresholdPasses = new LinkedHashMap<>();
        private final List<DetailedReject> detailedRejects = new ArrayList<>();
        /**
         * best is the nearest accepted target placement; nearestDifferent is the nearest aggregate
         * selection of any other structure.
         */
        private Best best;
        private Best nearestDifferent;
    }

    /**
     * Running totals across completed survey centers. add folds in each finished SampleResult,
     * finish turns the totals into a SurveyResult, and progress combines them with the live
     * sample's counters.
     */
    private static final class SurveyAggregate
    {
        private int checkedChunks;
        private long aggregatePlacements;
        private long matchingPlacements;
        private long targetTerrainRejects;
        private long acceptedTargetPlacements;
        private long targetEligibleChunks;
        private double expectedTargetSelections112;
        private long targetCategoryAggregatePlacements;
        private long targetCategoryAggregateIneligiblePlacements;
        private final Map<String, Long> aggregateById = new LinkedHashMap<>();
        private final Map<String, Long> aggregateByCategory = new LinkedHashMap<>();
        private final Map<String, Long> sameCategoryAggregateById = new LinkedHashMap<>();
        private final Map<String, Long> scannedByBiome = new LinkedHashMap<>();
        private final Map<String, Long> scannedByBiomeToken = new LinkedHashMap<>();
        private final Map<String, Long> targetRejectByReason = new LinkedHashMap<>();
        private final Map<String, Long> targetSelectedByBiome = new LinkedHashMap<>();
        private final Map<String, Long> acceptedTargetByBiome = new LinkedHashMap<>();
        private final Map<String, Long> rejectedTargetByBiome = new LinkedHashMap<>();
        private final Map<String, Long> scannedTargetTokenBiomeHits = new LinkedHashMap<>();
        private final Map<String, Long> targetSelectedTokenBiomeHits = new LinkedHashMap<>();
        private final Map<String, Long> rejectedTargetTokenBiomeHits = new LinkedHashMap<>();
        private long surfaceSpreadRejects;
        private int surfaceRejectMinY = Integer.MAX_VALUE;
        private int surfaceRejectMaxY;
        private int surfaceRejectMaxSpread;
        private long conformityRejects;
        private long conformityMatchedPositions;
        private long conformitySourcePositions;
        private double maxRequiredConformity;
        private long oldStyleSampleLikelyPassRejects;
        private long oldStyleSampleAlsoRejects;
        private long oldSelectiveSurfaceLikelyPassRejects;
        private long oldSelectiveSurfaceAlsoRejects;
        private long roughModernBiomeRejects;
        private final Map<String, Long> surfaceSpreadBuckets = new LinkedHashMap<>();
        private final Map<String, Long> surfaceSpreadThresholdPasses = new LinkedHashMap<>();
        private final List<DetailedReject> detailedRejects = new ArrayList<>();
        private Best best;
        private Best nearestDifferent;
        private final List<SurveyCenterSummary> centerSummaries = new ArrayList<>();

        private void add(int centerIndex, ChunkPos center, SampleResult result, BlockPos surveySource)
        {
            checkedChunks += result.checkedChunks();
            aggregatePlacements += result.aggregatePlacements();
            matchingPlacements += result.matchingPlacements();
            targetTerrainRejects += result.targetTerrainRejects();
            acceptedTargetPlacements += result.acceptedTargetPlacements();
            targetEligibleChunks += result.targetEligibleChunks();
            expectedTargetSelections112 += result.expectedTargetSelections112();
            targetCategoryAggregatePlacements += result.targetCategoryAggregatePlacements();
            targetCategoryAggregateIneligiblePlacements += result.targetCategoryAggregateIneligiblePlacements();
            mergeCounts(aggregateById, result.aggregateById());
            mergeCounts(aggregateByCategory, result.aggregateByCategory());
            mergeCounts(sameCategoryAggregateById, result.sameCategoryAggregateById());
            mergeCounts(scannedByBiome, result.scannedByBiome());
            mergeCounts(scannedByBiomeToken, result.scannedByBiomeToken());
            mergeCounts(targetRejectByReason, result.targetRejectByReason());
            mergeCounts(targetSelectedByBiome, result.targetSelectedByBiome());
            mergeCounts(acceptedTargetByBiome, result.acceptedTargetByBiome());
            mergeCounts(rejectedTargetByBiome, result.rejectedTargetByBiome());
            mergeCounts(scannedTargetTokenBiomeHits, result.scannedTargetTokenBiomeHits());
            mergeCounts(targetSelectedTokenBiomeHits, result.targetSelectedTokenBiomeHits());
            mergeCounts(rejectedTargetTokenBiomeHits, result.rejectedTargetTokenBiomeHits());
            surfaceSpreadRejects += result.surfaceSpreadRejects();
            // Samples without any spread rejects are skipped, so their placeholder minimum of 0
            // cannot lower the survey minimum.
            if (result.surfaceSpreadRejects() > 0L)
            {
                surfaceRejectMinY = Math.min(surfaceRejectMinY, result.surfaceRejectMinY());
                surfaceRejectMaxY = Math.max(surfaceRejectMaxY, result.surfaceRejectMaxY());
                surfaceRejectMaxSpread = Math.max(surfaceRejectMaxSpread, result.surfaceRejectMaxSpread());
            }
            conformityRejects += result.conformityRejects();
            conformityMatchedPositions += result.conformityMatchedPositions();
            conformitySourcePositions += result.conformitySourcePositions();
            // Keeps the highest conformity any center required rather than a sum.
            maxRequiredConformity = Math.max(maxRequiredConformity, result.maxRequiredConformity());
            oldStyleSampleLikelyPassRejects += result.oldStyleSampleLikelyPassRejects();
            oldStyleSampleAlsoRejects += result.oldStyleSampleAlsoRejects();
            oldSelectiveSurfaceLikelyPassRejects += result.oldSelectiveSurfaceLikelyPassRejects();
            oldSelectiveSurfaceAlsoRejects += result.oldSelectiveSurfaceAlsoRejects();
            roughModernBiomeRejects += result.roughModernBiomeRejects();
            mergeCounts(surfaceSpreadBuckets, result.surfaceSpreadBuckets());
            mergeCounts(surfaceSpreadThresholdPasses, result.surfaceSpreadThresholdPasses());
            // Each detailed reject is re-measured and re-ranked against the survey-wide nearest
            // list.
            for (DetailedReject detail : result.detailedRejects())
            {
                addDetailedReject(detail, surveySource);
            }
            // Nearest placements are re-measured from the survey source, so a placement near a far
            // center can lose to one near the source. Strictly smaller wins, so earlier centers
            // keep ties.
            if (result.nearestAcceptedPlacement() != null)
            {
                long distanceSqr = horizontalDistanceSqr(surveySource, result.nearestAcceptedPlacement().locateAnchor());
                if (best == null || distanceSqr < best.distanceSqr)
                {
                    best = new Best(result.nearestAcceptedPlacement(), distanceSqr);
                }
            }
            if (result.nearestDifferentPlacement() != null)
            {
                long distanceSqr = horizontalDistanceSqr(surveySource, result.nearestDifferentPlacement().locateAnchor());
                if (nearestDifferent == null || distanceSqr < nearestDifferent.distanceSqr)
                {
                    nearestDifferent = new Best(result.nearestDifferentPlacement(), distanceSqr);
                }
            }
            // The summary keeps the placement as reported by the sample and stores no distance.
            centerSummaries.add(new SurveyCenterSummary(centerIndex, center, result.status(), result.checkedChunks(),
                    result.targetEligibleChunks(), result.expectedTargetSelections112(),
                    result.aggregatePlacements(), result.matchingPlacements(), result.targetTerrainRejects(),
                    result.acceptedTargetPlacements(), result.nearestAcceptedPlacement(), result.targetRejectByReason()));
        }

        /**
         * The survey is FOUND when any center accepted a target placement. The maps are passed
         * directly because the record's constructor copies them.
         */
        private SurveyResult finish(TargetCheck target, BlockPos source, int requestedRadius, int centerCount,
                                    int spacingChunks, long elapsedNanos)
        {
            String message = acceptedTargetPlacements > 0L
                    ? "Completed RC natural survey for " + target.targetDescription() + "."
                    : "No accepted " + target.mode().displayName() + " candidate for " + target.targetDescription()
                    + " was found across " + centerSummaries.size() + " survey center(s)."
                    + (matchingPlacements <= 0L
                    ? " Target was never selected by aggregate RC natural generation."
                    : " Target was selected " + matchingPlacements + " time(s); " + targetTerrainRejects
                            + " candidate(s) were rejected by terrain/placement checks.");
            return new SurveyResult(acceptedTargetPlacements > 0L ? Status.FOUND : Status.NOT_FOUND, target, source,
                    requestedRadius, centerCount, spacingChunks, centerSummaries.size(), checkedChunks,
                    aggregatePlacements, matchingPlacements, targetTerrainRejects, acceptedTargetPlacements, elapsedNanos,
                    best == null ? null : best.placement,
                    best == null ? -1L : best.distanceSqr,
                    nearestDifferent == null ? null : nearestDifferent.placement,
                    nearestDifferent == null ? -1L : nearestDifferent.distanceSqr,
                    targetEligibleChunks, expectedTargetSelections112,
                    targetCategoryAggregatePlacements, targetCategoryAggregateIneligiblePlacements,
                    aggregateById, aggregateByCategory, sameCategoryAggregateById,
                    scannedByBiome, scannedByBiomeToken, targetRejectByReason, targetSelectedByBiome,
                    acceptedTargetByBiome, rejectedTargetByBiome, scannedTargetTokenBiomeHits,
                    targetSelectedTokenBiomeHits, rejectedTargetTokenBiomeHits,
                    surfaceSpreadRejects, normalizedSurveySurfaceRejectMin(), surfaceRejectMaxY, surfaceRejectMaxSpread,
                    conformityRejects, conformityMatchedPositions, conformitySourcePositions, maxRequiredConformity,
                    oldStyleSampleLikelyPassRejects, oldStyleSampleAlsoRejects,
                    oldSelectiveSurfaceLikelyPassRejects, oldSelectiveSurfaceAlsoRejects,
                    surfaceSpreadBuckets, surfaceSpreadThresholdPasses, detailedRejects,
                    roughModernBiomeRejects,
                    centerSummaries, message);
        }

        /**
         * Same keep-the-eight-nearest policy as recordDetailedReject, applied after the reject's
         * distance has been re-measured from the survey source.
         */
        private void addDetailedReject(DetailedReject detail, BlockPos surveySource)
        {
            DetailedReject relative = detail.withDistanceSqr(horizontalDistanceSqr(surveySource, detail.locateAnchor()));
            if (detailedRejects.size() < REJECT_DETAIL_LIMIT)
            {
                detailedRejects.add(relative);
                detailedRejects.sort(DetailedReject::compareTo);
                return;
            }

            DetailedReject farthest = detailedRejects.get(detailedRejects.size() - 1);
            if (relative.compareTo(farthest) < 0)
            {
                detailedRejects.set(detailedRejects.size() - 1, relative);
                detailedRejects.sort(DetailedReject::compareTo);
            }
        }

        private int normalizedSurveySurfaceRejectMin()
        {
            return surfaceRejectMinY == Integer.MAX_VALUE ? 0 : surfaceRejectMinY;
        }

        /**
         * The counters add the live sample's values so totals move during a center, but the maps,
         * surface data and nearest placements reflect completed centers only.
         */
        private SurveyProgress progress(TargetCheck target, BlockPos source, int requestedRadius, int centerCount,
                                        int spacingChunks, int currentCenterIndex, ChunkPos currentCenter,
                                        SampleProgress currentSample, long elapsedNanos)
        {
            int liveChecked = checkedChunks + (currentSample == null ? 0 : currentSample.checkedChunks());
            long liveAggregate = aggregatePlacements + (currentSample == null ? 0L : currentSample.aggregatePlacements());
            long liveMatching = matchingPlacements + (currentSample == null ? 0L : currentSample.matchingPlacements());
            long liveRejects = targetTerrainRejects + (currentSample == null ? 0L : currentSample.targetTerrainRejects());
            long liveAccepted = acceptedTargetPlacements + (currentSample == null ? 0L : currentSample.acceptedTargetPlacements());
            return new SurveyProgress(target, source, requestedRadius, centerCount, spacingChunks,
                    centerSummaries.size(), currentCenterIndex, currentCenter, liveChecked, liveAggregate, liveMatching,
                    liveRejects, liveAccepted, elapsedNanos,
                    best == null ? null : best.placement,
                    best == null ? -1L : best.distanceSqr,
                    nearestDifferent == null ? null : nearestDifferent.placement,
                    nearestDifferent == null ? -1L : nearestDifferent.distanceSqr,
                    targetEligibleChunks + (currentSample == null ? 0L : currentSample.targetEligibleChunks()),
                    expectedTargetSelections112 + (currentSample == null ? 0.0D : currentSample.expectedTargetSelections112()),
                    targetCategoryAggregatePlacements + (currentSample == null ? 0L : currentSample.targetCategoryAggregatePlacements()),
                    targetCategoryAggregateIneligiblePlacements + (currentSample == null ? 0L : currentSample.targetCategoryAggregateIneligiblePlacements()),
                    aggregateById, aggregateByCategory, sameCategoryAggregateById, scannedByBiome,
                    scannedByBiomeToken, targetRejectByReason, targetSelectedByBiome, acceptedTargetByBiome,
                    rejectedTargetByBiome, scannedTargetTokenBiomeHits, targetSelectedTokenBiomeHits, rejectedTargetTokenBiomeHits,
                    surfaceSpreadRejects, normalizedSurveySurfaceRejectMin(), surfaceRejectMaxY,
                    surfaceRejectMaxSpread, conformityRejects, conformityMatchedPositions, conformitySourcePositions,
                    maxRequiredConformity, oldStyleSampleLikelyPassRejects, oldStyleSampleAlsoRejects, roughModernBiomeRejects,
                    currentSample);
        }
    }

    /**
     * One-chunk probe function that lets the live planner and test doubles share the same scan
     * loops.
     */
    @FunctionalInterface
    private interface ProbePlanner
    {
        RCNaturalStructurePlanner.LocateProbe apply(ChunkPos chunk);
    }

    /**
     * A candidate with its squared horizontal distance from the source the scanner measured it
     * from.
     */
    private record Best(RCNaturalStructurePlanner.PlannedPlacement placement, long distanceSqr)
    {
    }

    /**
     * Parsed family request. normalizedRoot, directory and basename drive matching, while
     * displayName keeps the caller's capitalization for messages.
     */
    private record FamilyRoot(String normalizedRoot, String displayName, String directory, String basename)
    {
        private static FamilyRoot from(String normalizedRequest)
        {
            String normalized = normalizeId(normalizedRequest);
            int slash = normalized.lastIndexOf('/');
            String directory = slash >= 0 ? normalized.substring(0, slash + 1) : "";
            String base = slash >= 0 ? normalized.substring(slash + 1) : normalized;
            // Trailing digits are removed so tower2 and tower both give the root tower.
            String rootBase = stripTrailingDigits(base);
            // A basename made only of digits, such as 17, would strip to nothing, so it is kept
            // whole.
            if (rootBase.isBlank())
            {
                rootBase = base;
            }
            // For display only backslashes and the .rcst suffix are changed and case is kept, so
            // Castle/Tower2.rcst displays as Castle/Tower.
            String display = stripRcstSuffix(normalizedRequest == null ? "" : normalizedRequest.trim().replace('\\', '/'));
            int displaySlash = display.lastIndexOf('/');
            String displayDirectory = displaySlash >= 0 ? display.substring(0, displaySlash + 1) : "";
            String displayBase = displaySlash >= 0 ? display.substring(displaySlash + 1) : display;
            String displayRootBase = stripTrailingDigits(displayBase);
            if (displayRootBase.isBlank())
            {
                displayRootBase = displayBase;
            }
            return new FamilyRoot(directory + rootBase, displayDirectory + displayRootBase, directory, rootBase);
        }

        /**
         * A directory in the request must be a prefix of the candidate, so castle/ also admits ids
         * in deeper folders such as castle/sub/. The candidate basename must equal the root or be
         * the root followed only by digits: root tower matches tower and tower12 but not towers or
         * tower_2.
         */
        private boolean matches(String normalizedId)
        {
            String normalized = normalizeId(normalizedId);
            if (!directory.isBlank() && !normalized.startsWith(directory))
            {
                return false;
            }
            String candidateBase = RCNaturalStructureLocator.basename(normalized);
            // Pattern.quote keeps regex characters in the basename literal, so a root such as a.b
            // matches only a literal dot.
            return candidateBase.equals(basename) || candidateBase.matches(Pattern.quote(basename) + "\\d+");
        }

        /**
         * Walks back from the end while characters are digits; Character.isDigit also accepts
         * digits from other scripts.
         */
        private static String stripTrailingDigits(String value)
        {
            int end = value.length();
            while (end > 0 && Character.isDigit(value.charAt(end - 1)))
            {
                end--;
            }
            return value.substring(0, end);
        }

        private static String stripRcstSuffix(String value)
        {
            return value.toLowerCase(Locale.ROOT).endsWith(".rcst")
                    ? value.substring(0, value.length() - ".rcst".length())
                    : value;
        }
    }

    /**
     * Outcome of resolving a request against library ids: a single display id when FOUND,
     * otherwise a message and, for AMBIGUOUS, the candidates.
     */
    private static final class Resolution
    {
        private final Status status;
        private final String displayId;
        private final String message;
        private final List<String> matches;

        private Resolution(Status status, String displayId, String message, List<String> matches)
        {
            this.status = status;
            this.displayId = displayId;
            this.message = message;
            this.matches = List.copyOf(matches);
        }

        private static Resolution found(String displayId)
        {
            return new Resolution(Status.FOUND, displayId, "", List.of());
        }

        private static Resolution unknown(String requested)
        {
            return new Resolution(Status.UNKNOWN, "", "No RC structure id matched '" + requested + "'.", List.of());
        }

        /**
         * Candidates are sorted case-insensitively and all of them are listed in the message and
         * kept for the TargetCheck.
         */
        private static Resolution ambiguous(String requested, List<String> matches)
        {
            List<String> sorted = matches.stream().sorted(Comparator.comparing(String::toString, String.CASE_INSENSITIVE_ORDER)).toList();
            return new Resolution(Status.AMBIGUOUS, "",
                    "RC structure id '" + requested + "' is ambiguous; use one of: " + String.join(", ", sorted) + ".",
                    sorted);
        }
    }
}

package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Static holder for deferred legacy worldgen queue state, counters and recent placement records.
 * It also builds the combined QueueStats view across all levels.
 */
public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards every mutable static collection and counter in this class. lastServerTickCount is
     * volatile instead and is read without it.
     */
    private static final Object LOCK = new Object();

    /**
     * LinkedHashMap keeps admissions in the order they were added.
     */
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    /**
     * Each hint maps to itself, which gives an insertion-ordered set from which the stored
     * instance can be looked up.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();

    private static long decorationPressureSkipped;
    private static long planningPressureSkipped;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedResumed;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    private static final Map<String, Long> plannedPriorityEvictedByType = new HashMap<>();
    private static long plannedPruned;
    private static long activePlanned;
    private static long activeResumed;
    private static long ledgerPlanned;
    private static long ledgerComplementQueued;
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;
    private static long ledgerCapSkipped;
    private static long ledgerAdmissionRequested;
    private static long ledgerAdmissionSkipped;
    private static long spacingSkipped;
    private static final Map<String, Long> spacingSkippedByCategory = new HashMap<>();
    private static int lastLedgerAdmissionDrainCount;
    private static int lastLedgerComplementScanChunks;
    private static long decorationStaleSkipped;
    private static long activeWaitingEvents;
    private static long activeFastLaneTicks;
    private static long activeFastLaneBlockOperations;
    private static long activeFastLaneCompletions;
    private static long complementFastLaneTicks;
    private static long complementFastLaneBlockOperations;
    private static long complementFastLaneCompletions;
    private static long unknownBoundsHydrated;
    private static long unknownBoundsParked;
    private static long unknownBoundsSkipped;
    private static int worldgenPlanningInFlight;
    private static long planningInflightSkipped;
    private static long catalogWarmupSkipped;
    private static long touchedChunkHintsRecorded;
    private static long touchedChunkHintsDrained;
    private static long touchedChunkHintOverflow;
    private static long watchdogLastStallEpochMillis;
    private static long watchdogLastSuppressedEpochMillis;
    private static long watchdogLastPauseSuppressedEpochMillis;
    private static long watchdogDumps;
    private static long watchdogSuppressed;
    private static long watchdogPauseSuppressed;
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationSweepInspections;
    private static long activeDecorationSweepSkipped;
    private static long activeDecorationStopSkipped;
    private static long activeStoredDecorationStaleSkipped;
    private static long activeLongWaitWarnings;

    private static volatile long lastServerTickCount;

    /**
     * Builds one QueueStats from the pending snapshot, the LOCK-guarded counters and each level's
     * planned, active and ledger stores. server may be null, in which case per-level figures are
     * zero.
     */
    public static QueueStats queueStats(MinecraftServer server)
    {
        List<PendingPlacement> snapshot = pendingSnapshot();
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int active = 0;
        int activeLoaded = 0;
        int activeWaiting = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        // With no server, the last recorded tick stands in, and sample ages are measured against
        // it.
        long serverTick = server == null ? lastServerTickCount : server.getTickCount();

        for (PendingPlacement pending : snapshot) {
            byType.merge(displayGenerationType(pending.key()), 1, Integer::sum);
            // oldestAge starts at 0, so an empty queue reports an age of 0.
            oldestAge = Math.max(oldestAge, pending.ageTicks());

            boolean activePlacement = pending.activePlacement() != null;
            if (activePlacement) {
                active++;
            }
            ChunkBounds bounds = pending.knownChunkBounds();
            String state;
            // An entry with no known bounds counts as unknown even when it is active. So ready +
            // waiting + unknown always equals the snapshot size. activeWaiting covers both active
            // entries without bounds and active entries whose chunks are not loaded.
            if (bounds == null) {
                unknown++;
                if (activePlacement) {
                    activeWaiting++;
                }
                state = activePlacement ? "active-waiting" : "unknown";
            }
            else {
                if (chunksLoaded(server, pending.key().dimension(), bounds)) {
                    ready++;
                    if (activePlacement) {
                        activeLoaded++;
                    }
                    state = activePlacement ? pending.activeLoadedState() : "ready";
                }
                else {
                    waiting++;
                    if (activePlacement) {
                        activeWaiting++;
                    }
                    state = activePlacement ? "active-waiting" : "waiting";
                }
            }

            // The ready/waiting/unknown counts are unchanged here; only the sample state string
            // gets the prefix.
            if (!shouldWarnEmptyPlacement(pending.key())) {
                state = "complement-" + state;
            }

            // Only the first 8 pending entries become samples. byType and the counts still cover
            // the whole snapshot.
            if (samples.size() < 8) {
                samples.add(new QueueSample(
                        pending.key().structureId(),
                        pending.key().dimension(),
                        pending.key().origin(),
                        pending.key().transform().serializedName(),
                        displayGenerationType(pending.key()),
                        pending.ageTicks(),
                        pending.estimatedBlocks(),
                        bounds,
                        state,
                        pending.activeStepCount(),
                        pending.activeLastProgressAgeTicks(serverTick),
                        pending.activeWaitingAgeTicks(serverTick),
                        pending.activeStaleAgeTicks(serverTick)
                ));
            }
        }

        long planningPressure;
        long decorationPressure;
        long plannedParkedCount;
        long plannedSweepParkedCount;
        long plannedShutdownPersistedCount;
        long plannedResumedCount;
        long plannedCapSkippedCount;
        Map<String, Long> plannedCapSkippedByTypeCount;
        Map<String, Long> plannedPriorityEvictedByTypeCount;
        long plannedPrunedCount;
        long decorationStaleSkippedCount;
        long activeWaitingEventCount;
        long activeFastLaneTickCount;
        long activeFastLaneBlockOperationCount;
        long activeFastLaneCompletionCount;
        long complementFastLaneTickCount;
        long complementFastLaneBlockOperationCount;
        long complementFastLaneCompletionCount;
        long unknownBoundsHydratedCount;
        long unknownBoundsParkedCount;
        long unknownBoundsSkippedCount;
        int planningInFlightCount;
        long planningInflightSkippedCount;
        long catalogWarmupSkippedCount;
        int touchedChunkHintBacklogCount;
        long touchedChunkHintsRecordedCount;
        long touchedChunkHintsDrainedCount;
        long touchedChunkHintOverflowCount;
        long watchdogLastStallEpochMillisCount;
        long watchdogLastSuppressedEpochMillisCount;
        long watchdogLastPauseSuppressedEpochMillisCount;
        long watchdogDumpsCount;
        long watchdogSuppressedCount;
        long watchdogPauseSuppressedCount;
        long activeDecorationStaleSkippedCount;
        long activeDecorationSweepInspectionCount;
        long activeDecorationSweepSkippedCount;
        long activeDecorationStopSkippedCount;
        long activeStoredDecorationStaleSkippedCount;
        long activeLongWaitWarningCount;
        long ledgerPlannedCount;
        long ledgerComplementQueuedCount;
        long ledgerComplementPlacedCount;
        long ledgerCompletedCount;
        long ledgerCapSkippedCount;
        int pendingLedgerAdmissionsCount;
        long ledgerAdmissionRequestedCount;
        long ledgerAdmissionSkippedCount;
        long spacingSkippedCount;
        Map<String, Long> spacingSkippedByCategoryCount;
        int lastLedgerAdmissionDrainCountValue;
        int lastLedgerComplementScanChunksValue;
        int pendingDecorations;
        // The counters are copied in one critical section so they agree with each other. The
        // pending snapshot above and the per-level stats below are taken outside it, so the
        // returned figures can disagree slightly if placements change between the steps.
        synchronized (LOCK) {
            planningPressure = planningPressureSkipped;
            decorationPressure = decorationPressureSkipped;
            plannedParkedCount = plannedParked;
            plannedSweepParkedCount = plannedSweepParked;
            plannedShutdownPersistedCount = plannedShutdownPersisted;
            plannedResumedCount = plannedResumed;
            plannedCapSkippedCount = plannedCapSkipped;
            // Map.copyOf returns an immutable copy the caller can read after LOCK is released. It
            // rejects null keys and values, so these maps must never hold null.
            plannedCapSkippedByTypeCount = Map.copyOf(plannedCapSkippedByType);
            plannedPriorityEvictedByTypeCount = Map.copyOf(plannedPriorityEvictedByType);
            plannedPrunedCount = plannedPruned;
            decorationStaleSkippedCount = decorationStaleSkipped;
            activeWaitingEventCount = activeWaitingEvents;
            activeFastLaneTickCount = activeFastLaneTicks;
            activeFastLaneBlockOperationCount = activeFastLaneBlockOperations;
            activeFastLaneCompletionCount = activeFastLaneCompletions;
            complementFastLaneTickCount = complementFastLaneTicks;
            complementFastLaneBlockOperationCount = complementFastLaneBlockOperations;
            complementFastLaneCompletionCount = complementFastLaneCompletions;
            unknownBoundsHydratedCount = unknownBoundsHydrated;
            unknownBoundsParkedCount = unknownBoundsParked;
            unknownBoundsSkippedCount = unknownBoundsSkipped;
            planningInFlightCount = worldgenPlanningInFlight;
            planningInflightSkippedCount = planningInflightSkipped;
            catalogWarmupSkippedCount = catalogWarmupSkipped;
            touchedChunkHintBacklogCount = TOUCHED_CHUNK_HINTS.size();
            touchedChunkHintsRecordedCount = touchedChunkHintsRecorded;
            touchedChunkHintsDrainedCount = touchedChunkHintsDrained;
            touchedChunkHintOverflowCount = touchedChunkHintOverflow;
            watchdogLastStallEpochMillisCount = watchdogLastStallEpochMillis;
            watchdogLastSuppressedEpochMillisCount = watchdogLastSuppressedEpochMillis;
            watchdogLastPauseSuppressedEpochMillisCount = watchdogLastPauseSuppressedEpochMillis;
            watchdogDumpsCount = watchdogDumps;
            watchdogSuppressedCount = watchdogSuppressed;
            watchdogPauseSuppressedCount = watchdogPauseSuppressed;
            activeDecorationStaleSkippedCount = activeDecorationStaleSkipped;
            activeDecorationSweepInspectionCount = activeDecorationSweepInspections;
            activeDecorationSweepSkippedCount = activeDecorationSweepSkipped;
            activeDecorationStopSkippedCount = activeDecorationStopSkipped;
            activeStoredDecorationStaleSkippedCount = activeStoredDecorationStaleSkipped;
            activeLongWaitWarningCount = activeLongWaitWarnings;
            ledgerPlannedCount = ledgerPlanned;
            ledgerComplementQueuedCount = ledgerComplementQueued;
            ledgerComplementPlacedCount = ledgerComplementPlaced;
            ledgerCompletedCount = ledgerCompleted;
            ledgerCapSkippedCount = ledgerCapSkipped;
            pendingLedgerAdmissionsCount = LEDGER_ADMISSIONS.size();
            ledgerAdmissionRequestedCount = ledgerAdmissionRequested;
            ledgerAdmissionSkippedCount = ledgerAdmissionSkipped;
            spacingSkippedCount = spacingSkipped;
            spacingSkippedByCategoryCount = Map.copyOf(spacingSkippedByCategory);
            lastLedgerAdmissionDrainCountValue = lastLedgerAdmissionDrainCount;
            lastLedgerComplementScanChunksValue = lastLedgerComplementScanChunks;
            pendingDecorations = decorationPendingCountLocked();
        }
        // These per-level walks run without LOCK. Each returns zeros and empty collections when
        // server is null.
        PlannedStats plannedStats = plannedStats(server);
        ActiveStoredStats activeStats = activeStats(server);
        LedgerStats ledgerStats = ledgerStats(server);
        // Arguments must follow the QueueStats components in order. Many neighbours share a type,
        // so a swap still compiles. The concurrent planning limit is reported as at least 1 even
        // if configured lower.
        return new QueueStats(
                snapshot.size(),
                planningQueueCapacity(),
                pendingDecorations,
                decorationQueueCapacity(),
                ready,
                waiting,
                unknown,
                active,
                activeLoaded,
                activeWaiting,
                oldestAge,
                plannedStats.total(),
                RCConfig.legacyWorldgenMaxStoredPlacements(),
                plannedStats.ready(),
                plannedStats.waiting(),
                plannedStats.unknown(),
                plannedStats.oldestAgeTicks(),
                activeStats.total(),
                RCConfig.legacyWorldgenMaxStoredActivePlacements(),
                activeStats.ready(),
                activeStats.waiting(),
                activeStats.unknown(),
                activeStats.oldestAgeTicks(),
                ledgerStats.entries(),
                RCConfig.legacyWorldgenMaxGenerationLedgerEntries(),
                ledgerStats.completedChunks(),
                ledgerStats.pendingChunks(),
                ledgerStats.readyChunks(),
                ledgerStats.oldestAgeTicks(),
                ledgerPlannedCount,
                ledgerComplementQueuedCount,
                ledgerComplementPlacedCount,
                ledgerCompletedCount,
                ledgerCapSkippedCount,
                pendingLedgerAdmissionsCount,
                RCConfig.legacyWorldgenMaxPendingLedgerAdmissions(),
                ledgerAdmissionRequestedCount,
                ledgerAdmissionSkippedCount,
                spacingSkippedCount,
                spacingSkippedByCategoryCount,
                lastLedgerAdmissionDrainCountValue,
                RCConfig.legacyWorldgenChunkComplementsEnabled(),
                RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick(),
                RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick(),
                lastLedgerComplementScanChunksValue,
                planningPressure,
                decorationPressure,
                plannedParkedCount,
                plannedResumedCount,
                plannedCapSkippedCount,
                plannedCapSkippedByTypeCount,
                plannedPriorityEvictedByTypeCount,
                plannedPrunedCount,
                activePlannedCount(),
                activeResumedCount(),
                activeResumeCapSkippedCount(),
                activeResumeFailedCount(),
                decorationStaleSkippedCount,
                activeWaitingEventCount,
                plannedSweepParkedCount,
                plannedShutdownPersistedCount,
                activeFastLaneTickCount,
                activeFastLaneBlockOperationCount,
                activeFastLaneCompletionCount,
                complementFastLaneTickCount,
                complementFastLaneBlockOperationCount,
                complementFastLaneCompletionCount,
                unknownBoundsHydratedCount,
                unknownBoundsParkedCount,
                unknownBoundsSkippedCount,
                planningInFlightCount,
                Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning()),
                planningInflightSkippedCount,
                catalogWarmupSkippedCount,
                touchedChunkHintBacklogCount,
                touchedChunkHintsRecordedCount,
                touchedChunkHintsDrainedCount,
                touchedChunkHintOverflowCount,
                watchdogLastStallEpochMillisCount,
                watchdogDumpsCount,
                watchdogLastSuppressedEpochMillisCount,
                watchdogSuppressedCount,
                watchdogLastPauseSuppressedEpochMillisCount,
                watchdogPauseSuppressedCount,
                activeDecorationStaleSkippedCount,
                activeDecorationSweepInspectionCount,
                activeDecorationSweepSkippedCount,
                activeDecorationStopSkippedCount,
                activeStoredDecorationStaleSkippedCount,
                2400,
                activeLongWaitWarningCount,
                Map.copyOf(byType),
                plannedStats.byType(),
                activeStats.byType(),
                List.copyOf(samples),
                plannedStats.samples(),
                activeStats.samples(),
                ledgerStats.byType(),
                ledgerStats.samples()
        );
    }

    /**
     * Returns the recent placement records as seen at the moment of the call.
     */
    public static List<RecentPlacement> recentPlacements()
    {
        synchronized (LOCK) {
            // Copied under LOCK so callers never iterate the deque while it changes. The result is
            // immutable, and List.copyOf rejects null elements.
            return List.copyOf(RECENT);
        }
    }

    /**
     * Counts a placement skipped for spacing, overall and by normalized category. It also records
     * it as a recent placement with status "spacing-skip".
     */
    public static void recordSpacingSkipped(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String category)
    {
        // Normalized before taking LOCK, so the per-category count and the structure stats use the
        // same key.
        String normalizedCategory = LegacyWorldgenSpacing.normalizeCategory(category);
        synchronized (LOCK) {
            spacingSkipped++;
            spacingSkippedByCategory.merge(normalizedCategory, 1L, Long::sum);
            // A null transform is recorded as "none".
            addRecent(new RecentPlacement(
                    structureId,
                    dimension,
                    origin,
                    transform == null ? "none" : transform.serializedName(),
                    "spacing-skip"
            ));
            // Runs while LOCK is held, so nothing it calls may wait on a thread that needs LOCK.
            RCNaturalStructureStats.recordSpacingSkipped(structureId, normalizedCategory);
        }
    }

    /**
     * Sums the planned stores over all levels. Levels without a store are skipped, and the oldest
     * age is the maximum over levels.
     */
    private static PlannedStats plannedStats(MinecraftServer server)
    {
        if (server == null) {
            return new PlannedStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }
        int total = 0;
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
            if (store == null) {
                continue;
            }
            // The budget of 8 samples is shared across all levels, and each store is asked only
            // for the slots still free. Math.max keeps the request from going negative if an
            // earlier level returned more than it was asked for.
            LegacyPlannedWorldgenPlacements.Stats stats = store.stats(server, Math.max(0, 8 - samples.size()));
            total += stats.total();
            ready += stats.ready();
            waiting += stats.waiting();
            unknown += stats.unknown();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new PlannedStats(total, ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Same aggregation as plannedStats, over the stored active placements.
     */
    private static ActiveStoredStats activeStats(MinecraftServer server)
    {
        if (server == null) {
            return new ActiveStoredStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }
        int total = 0;
        int ready = 0;
        int waiting = 0;
        int unknown = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null) {
                continue;
            }
            LegacyActiveWorldgenPlacements.Stats stats = store.stats(server, Math.max(0, 8 - samples.size()));
            total += stats.total();
            ready += stats.ready();
            waiting += stats.waiting();
            unknown += stats.unknown();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new ActiveStoredStats(total, ready, waiting, unknown, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Same aggregation over each level's generation ledger, counted in entries and chunks.
     */
    private static LedgerStats ledgerStats(MinecraftServer server)
    {
        if (server == null) {
            return new LedgerStats(0, 0, 0, 0, 0, Map.of(), List.of());
        }
        int entries = 0;
        int completedChunks = 0;
        int pendingChunks = 0;
        int readyChunks = 0;
        int oldestAge = 0;
        Map<String, Integer> byType = new HashMap<>();
        List<QueueSample> samples = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
            if (ledger == null) {
                continue;
            }
            LegacyGenerationLedger.Stats stats = ledger.stats(server, Math.max(0, 8 - samples.size()));
            entries += stats.entries();
            completedChunks += stats.completedChunks();
            pendingChunks += stats.pendingChunks();
            readyChunks += stats.readyChunks();
            oldestAge = Math.max(oldestAge, stats.oldestAgeTicks());
            stats.byType().forEach((type, count) -> byType.merge(type, count, Integer::sum));
            samples.addAll(stats.samples());
        }
        return new LedgerStats(entries, completedChunks, pendingChunks, readyChunks, oldestAge, Map.copyOf(byType), List.copyOf(samples));
    }

    /**
     * Takes LOCK on its own, so the value is read at call time rather than with the counters
     * copied in queueStats.
     */
    private static long activePlannedCount()
    {
        synchronized (LOCK) {
            return activePlanned;
        }
    }

    private static long activeResumedCount()
    {
        synchronized (LOCK) {
            return activeResumed;
        }
    }

    /**
     * Totals summed over levels. oldestAgeTicks is the largest level value, and samples hold at
     * most the shared budget that was requested.
     */
    private record PlannedStats(
            int total,
            int ready,
            int waiting,
            int unknown,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples
    ) {
    }

    private record ActiveStoredStats(
            int total,
            int ready,
            int waiting,
            int unknown,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples
    ) {
    }

    private record LedgerStats(
            int entries,
            int completedChunks,
            int pendingChunks,
            int readyChunks,
            int oldestAgeTicks,
            Map<String, Integer> byType,
            List<QueueSample> samples
    ) {
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        public int chunkCount()
        {
            // Bounds are inclusive on both axes: min (0,0) to max (2,1) gives 3 × 2 = 6 chunks.
            // This assumes max ≥ min; a max one below min gives 0.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status)
    {
    }

    public record QueueSample(
            String structureId,
            ResourceKey<Level> dimension,
            BlockPos origin,
            String transform,
            String generationType,
            int ageTicks,
            int estimatedBlocks,
            ChunkBounds chunkBounds,
            String state,
            int activeSteps,
            int activeLastProgressAgeTicks,
            int activeWaitingAgeTicks,
            int activeStaleAgeTicks
    ) {
    }
}

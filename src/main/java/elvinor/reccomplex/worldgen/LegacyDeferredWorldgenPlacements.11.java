package elvinor.reccomplex.worldgen;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards the static counters and maps below. They are updated from callers that may run on
     * different threads.
     */
    private static final Object LOCK = new Object();
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    private static final Map<String, Long> plannedPriorityEvictedByType = new HashMap<>();
    private static long activePlanned;
    private static long activeResumeFailed;
    private static final Map<String, Long> spacingSkippedByCategory = new HashMap<>();
    private static long activeWaitingEvents;
    private static long activeLongWaitWarnings;

    /**
     * Counts of zero or less are ignored, so the total never goes down.
     */
    private static void recordActivePlanned(int count) {
        if (count <= 0) {
            return;
        }
        synchronized (LOCK) {
            activePlanned += count;
        }
    }

    private static void recordActiveResumeFailed(Key key) {
        synchronized (LOCK) {
            activeResumeFailed++;
        }
    }

    /**
     * The counter and the recent entry are added only on the first report of a waiting period.
     * Later ticks in the same wait return early.
     */
    private static void recordActiveWaiting(PendingPlacement pending, long tick) {
        if (!pending.markActiveWaitingReported(tick)) {
            return;
        }
        synchronized (LOCK) {
            activeWaitingEvents++;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-waiting"));
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Deferred phased legacy RC {} structure '{}' at {} is waiting for affected chunks to load",
                    LegacyGenerationTypes.displayName(pending.key().generationType()),
                    pending.key().structureId(), pending.key().origin().toShortString());
        }
    }

    /**
     * This shares the counter with plain waits and is also reported only once per waiting period.
     */
    private static void recordActiveNeighborWaiting(PendingPlacement pending, long tick) {
        if (!pending.markActiveNeighborWaitingReported(tick)) {
            return;
        }
        synchronized (LOCK) {
            activeWaitingEvents++;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-neighbor-wait"));
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Deferred phased legacy RC {} structure '{}' at {} is waiting for adjacent chunks needed by rail/redstone block placement",
                    LegacyGenerationTypes.displayName(pending.key().generationType()),
                    pending.key().structureId(), pending.key().origin().toShortString());
        }
    }

    private static void recordLongActiveWaiting(PendingPlacement pending, long tick) {
        if (!pending.markLongActiveWaitingReported(tick)) {
            return;
        }
        synchronized (LOCK) {
            activeLongWaitWarnings++;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-wait-long"));
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Deferred phased legacy RC {} structure '{}' at {} has waited {} tick(s) for affected chunks",
                    LegacyGenerationTypes.displayName(pending.key().generationType()),
                    pending.key().structureId(), pending.key().origin().toShortString(), pending.activeWaitingAgeTicks(tick));
        }
    }

    /**
     * A recent entry is added only when the placement did work and the 200-tick throttle allows
     * it.
     */
    private static void recordActiveProgress(PendingPlacement pending, long tick, PhasedLegacyStructurePlacement.StepResult step) {
        if (!pending.recordActiveProgress(tick, step.steps(), step.workDone())) {
            return;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-progress"));
    }

    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    private enum ActiveResumeResult {
        RESUMED,
        FULL,
        FAILED
    }

    private enum QueueAttempt {
        QUEUED,
        ALREADY_PENDING,
        PRESSURE
    }

    private enum PlannedParkSource {
        ADMISSION,
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

    private record PlannedStats(int total, int ready, int waiting, int unknown, int oldestAgeTicks,
                                Map<String, Integer> byType, List<QueueSample> samples) {
    }

    private record ActiveStoredStats(int total, int ready, int waiting, int unknown, int oldestAgeTicks,
                                     Map<String, Integer> byType, List<QueueSample> samples) {
    }

    private record LedgerStats(int entries, int completedChunks, int pendingChunks, int readyChunks,
                               int oldestAgeTicks, Map<String, Integer> byType, List<QueueSample> samples) {
    }

    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    private record ActivePlacementStep(PhasedLegacyStructurePlacement.StepResult result, boolean boosted, int workDone) {
        private static ActivePlacementStep normal(PhasedLegacyStructurePlacement.StepResult result) {
            return new ActivePlacementStep(result, false, result.workDone());
        }
    }

    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        WatchdogThread {
            // A null frame list becomes empty. The list is copied, so later changes by the caller
            // are not visible here.
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        /**
         * Worker threads are picked out by thread-name prefix alone.
         */
        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream()
                    .filter(thread -> thread.name().startsWith("Worker-Main-"))
                    .toList();
        }
    }

    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded, boolean interactivePriority,
                          double nearestPlayerDistanceSqr, int estimatedBlocks, long enqueueOrder) {
    }

    record Key(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
               String generationType, int scriptDepth, long scriptSeed, Set<String> variables,
               List<TransformFrame> targetFrames, Integer complementChunkX, Integer complementChunkZ) {
        Key(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
            String generationType, int scriptDepth, long scriptSeed, Set<String> variables,
            List<TransformFrame> targetFrames) {
            this(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames, null, null);
        }

        /**
         * Normalizing here means two keys built from different raw inputs compare equal once
         * normalized: a null transform, a negative depth, or null collections. The sets and lists
         * are copied, so later changes by the caller do not affect equality.
         */
        Key {
            if (transform == null) {
                transform = LegacyPlacementTransform.NONE;
            }
            generationType = LegacyGenerationTypes.normalize(generationType);
            // A negative depth is clamped to 0, so such a key is never treated as a script child.
            scriptDepth = Math.max(0, scriptDepth);
            variables = variables == null ? Set.of() : Set.copyOf(variables);
            targetFrames = targetFrames == null ? List.of() : List.copyOf(targetFrames);
        }

        boolean decoration() {
            return "decoration".equals(generationType);
        }

        boolean scriptChild() {
            return scriptDepth > 0;
        }

        /**
         * A key counts as a complement task only when both chunk coordinates are set. With just
         * one set, it is treated as a root key.
         */
        boolean complementTask() {
            return complementChunkX != null && complementChunkZ != null;
        }

        Key complementChunk(int chunkX, int chunkZ) {
            return new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames, chunkX, chunkZ);
        }

        /**
         * Drops the complement coordinates, so every complement of a structure maps back to the
         * same root key.
         */
        Key rootKey() {
            return complementTask() ? new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames) : this;
        }
    }

    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        TransformFrame {
            // Copied to an immutable position so the frame cannot change through a mutable
            // BlockPos. Width and length are at least 1.
            origin = origin.immutable();
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    private static final class PendingPlacement {
        private final Key key;
        private final int estimatedBlocks;
        private final long enqueueOrder;
        private final boolean interactivePriority;
        /**
         * MIN_VALUE marks a tick as not yet set. Every age calculation checks for it before
         * subtracting.
         */
        private long enqueueTick = Long.MIN_VALUE;
        private int ageTicks;
        private ChunkBounds cachedChunkBounds;
        private PhasedLegacyStructurePlacement activePlacement;
        private LegacyConversionReport activeReport;
        private ChunkBounds activeChunkBounds;
        private boolean activeScriptExpansion;
        private boolean activeWaitingReported;
        private boolean activeLongWaitingReported;
        private boolean activeNeighborWaiting;
        private long activeStartTick = Long.MIN_VALUE;
        private long activeLastProgressTick = Long.MIN_VALUE;
        private long activeLastProgressRecentTick = Long.MIN_VALUE;
        private long activeWaitingSinceTick = Long.MIN_VALUE;
        private int activeLastStepCount;

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder) {
            this(key, estimatedBlocks, enqueueOrder, false);
        }

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder, boolean interactivePriority) {
            this.key = key;
            // Negative estimates are clamped to zero.
            this.estimatedBlocks = Math.max(0, estimatedBlocks);
            this.enqueueOrder = enqueueOrder;
            this.interactivePriority = interactivePriority;
        }

        private Key key() {
            return key;
        }

        private int ageTicks() {
            return ageTicks;
        }

        private long enqueueOrder() {
            return enqueueOrder;
        }

        private boolean interactivePriority() {
            return interactivePriority;
        }

        private long enqueueTick() {
            return enqueueTick;
        }

        /**
         * The enqueue tick is fixed on the first call only. ageTicks counts calls to this method,
         * not ticks elapsed since the enqueue tick.
         */
        private void ageOneTick(long serverTick) {
            if (enqueueTick == Long.MIN_VALUE) {
                enqueueTick = serverTick;
            }
            ageTicks++;
        }

        private int estimatedBlocks() {
            return estimatedBlocks;
        }

        private PhasedLegacyStructurePlacement activePlacement() {
            return activePlacement;
        }

        private LegacyConversionReport activeReport() {
            // When no report has been set, a new empty report is returned on each call, so
            // anything written to it is not kept.
            return activeReport == null ? new LegacyConversionReport() : activeReport;
        }

        private ChunkBounds activeChunkBounds() {
            return activeChunkBounds;
        }

        private boolean activeScriptExpansion() {
            return activeScriptExpansion;
        }

        /**
         * Bounds from the active placement take precedence. The cached bounds serve only before a
         * placement starts.
         */
        private ChunkBounds knownChunkBounds() {
            return activeChunkBounds != null ? activeChunkBounds : cachedChunkBounds;
        }

        /**
         * A null argument keeps the previous cache rather than clearing it.
         */
        private void cacheChunkBounds(ChunkBounds chunkBounds) {
            if (chunkBounds != null) {
                cachedChunkBounds = chunkBounds;
            }
        }

        private void startActivePlacement(PhasedLegacyStructurePlacement activePlacement,
                                          LegacyConversionReport activeReport, ChunkBounds activeChunkBounds,
                                          boolean activeScriptExpansion, long serverTick) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            activeStartTick = serverTick;
            activeLastProgressTick = serverTick;
            activeLastProgressRecentTick = Long.MIN_VALUE;
            activeWaitingSinceTick = Long.MIN_VALUE;
            activeNeighborWaiting = false;
            // Seeds the step baseline from the placement itself, or 0 when it is null, so
            // activeStepCount never reports fewer steps than the placement already had.
            activeLastStepCount = activePlacement == null ? 0 : activePlacement.steps();
            cacheChunkBounds(activeChunkBounds);
        }

        private void restoreActivePlacement(PhasedLegacyStructurePlacement activePlacement,
                                            LegacyConversionReport activeReport, ChunkBounds activeChunkBounds,
                                            boolean activeScriptExpansion, long serverTick, int activeAgeTicks,
                                            int activeLastProgressAgeTicks, int activeWaitingAgeTicks,
                                            int activeSteps) {
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            // Stored ages are turned back into absolute ticks relative to the current server tick.
            activeStartTick = serverTick - Math.max(0, activeAgeTicks);
            // A stored progress age below zero means the placement never made progress, so it maps
            // back to the MIN_VALUE sentinel. This mirrors activeLastProgressAgeTicks, which
            // reports -1 in that case.
            activeLastProgressTick = activeLastProgressAgeTicks < 0 ? Long.MIN_VALUE
                    : serverTick - Math.max(0, activeLastProgressAgeTicks);
            activeLastProgressRecentTick = Long.MIN_VALUE;
            // A stored waiting age of zero or less counts as not waiting, because
            // activeWaitingAgeTicks reports 0 when no wait is running. A wait that began on the
            // very tick it was saved therefore restarts its clock after restore.
            activeWaitingSinceTick = activeWaitingAgeTicks <= 0 ? Long.MIN_VALUE
                    : serverTick - Math.max(0, activeWaitingAgeTicks);
            activeWaitingReported = false;
            activeLongWaitingReported = false;
            activeNeighborWaiting = false;
            // Taking the larger of the stored count and the live count means restoring never
            // lowers the step count below what was saved.
            activeLastStepCount = Math.max(activeSteps, activePlacement == null ? 0 : activePlacement.steps());
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * Returns null when nothing is active, so callers store an entry only for placements that
         * are in progress.
         */
        private LegacyActiveWorldgenPlacements.StoredActivePlacement storedActivePlacement(long serverTick) {
            if (activePlacement == null) {
                return null;
            }
            // The age is clamped at zero in case the given tick lies before the start tick, then
            // narrowed to int. MIN_VALUE means the start was never set, which gives an age of 0.
            int activeAgeTicks = activeStartTick == Long.MIN_VALUE ? 0
                    : (int) Math.max(0L, serverTick - activeStartTick);
            return LegacyActiveWorldgenPlacements.StoredActivePlacement.from(key, estimatedBlocks, knownChunkBounds(),
                    ageTicks, activeScriptExpansion, activeAgeTicks, activeLastProgressAgeTicks(serverTick),
                    activeWaitingAgeTicks(serverTick), activeStepCount(), activePlacement.snapshot());
        }

        /**
         * A plain wait clears the neighbor flag, while the neighbor variant below sets it. Both
         * share one reported flag and keep the first waiting-since tick. Switching between the two
         * kinds of wait therefore neither reports again nor resets the wait age.
         */
        private boolean markActiveWaitingReported(long serverTick) {
            activeNeighborWaiting = false;
            if (activeWaitingSinceTick == Long.MIN_VALUE) {
                activeWaitingSinceTick = serverTick;
            }
            if (activeWaitingReported) {
                return false;
            }
            activeWaitingReported = true;
            return true;
        }

        private boolean markActiveNeighborWaitingReported(long serverTick) {
            activeNeighborWaiting = true;
            if (activeWaitingSinceTick == Long.MIN_VALUE) {
                activeWaitingSinceTick = serverTick;
            }
            if (activeWaitingReported) {
                return false;
            }
            activeWaitingReported = true;
            return true;
        }

        private void clearActiveWaitingReported() {
            activeWaitingReported = false;
            activeLongWaitingReported = false;
            activeWaitingSinceTick = Long.MIN_VALUE;
            activeNeighborWaiting = false;
        }

        private String activeLoadedState() {
            return activeNeighborWaiting ? "active-neighbor-wait" : "active";
        }

        /**
         * The 600-tick check uses the shared waiting-since tick. For example, a wait that begins
         * at tick 1000 is reported at tick 1600 or later. It fires at most once until
         * clearActiveWaitingReported resets the flag.
         */
        private boolean markLongActiveWaitingReported(long serverTick) {
            // Reported once per waiting period, after 600 ticks of waiting.
            if (activeWaitingAgeTicks(serverTick) >= 600 && !activeLongWaitingReported) {
                activeLongWaitingReported = true;
                return true;
            }
            return false;
        }

        /**
         * The step count only ever rises, even on calls that did no work. A call with no work also
         * leaves the last progress tick untouched, so the stale age keeps growing.
         */
        private boolean recordActiveProgress(long serverTick, int stepCount, int workDone) {
            activeLastStepCount = Math.max(activeLastStepCount, stepCount);
            if (workDone <= 0) {
                return false;
            }
            activeLastProgressTick = serverTick;
            // Progress entries are throttled to at most one per 200 ticks.
            if (activeLastProgressRecentTick != Long.MIN_VALUE && serverTick - activeLastProgressRecentTick < 200L) {
                return false;
            }
            activeLastProgressRecentTick = serverTick;
            return true;
        }

        private int activeStepCount() {
            return activePlacement == null ? 0 : Math.max(activeLastStepCount, activePlacement.steps());
        }

        private int activeLastProgressAgeTicks(long serverTick) {
            return activePlacement != null && activeLastProgressTick != Long.MIN_VALUE
                    ? (int) Math.max(0L, serverTick - activeLastProgressTick) : -1;
        }

        private int activeWaitingAgeTicks(long serverTick) {
            return activePlacement != null && activeWaitingSinceTick != Long.MIN_VALUE
                    ? (int) Math.max(0L, serverTick - activeWaitingSinceTick) : 0;
        }

        /**
         * Combines the wait age with the progress age, which is -1 when there has been no
         * progress, into one staleness figure.
         */
        private int activeStaleAgeTicks(long serverTick) {
            return LegacyDeferredWorldgenPlacements.effectiveActiveStaleAgeTicks(activeWaitingAgeTicks(serverTick),
                    activeLastProgressAgeTicks(serverTick));
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Both bounds are inclusive. For example, min 0 and max 2 on both axes give 3 × 3 = 9
            // chunks. The result is only meaningful when each max is at least its min.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

    public record QueueStats(int pendingTotal, int maxPendingTotal, int pendingDecorations, int maxPendingDecorations,
                             int ready, int waiting, int unknown, int activePhased, int activeLoaded, int activeWaiting,
                             int oldestAgeTicks,
                             int plannedTotal, int maxPlannedTotal, int plannedReady, int plannedWaiting,
                             int plannedUnknown, int plannedOldestAgeTicks,
                             int activeStoredTotal, int maxActiveStoredTotal, int activeStoredReady,
                             int activeStoredWaiting, int activeStoredUnknown, int activeStoredOldestAgeTicks,
                             int ledgerEntries, int maxLedgerEntries, int ledgerCompletedChunks,
                             int ledgerPendingChunks, int ledgerReadyChunks, int ledgerOldestAgeTicks,
                             long ledgerPlanned,
                             long ledgerComplementQueued,
                             long ledgerComplementPlaced, long ledgerCompleted, long ledgerCapSkipped,
                             int pendingLedgerAdmissions, int maxPendingLedgerAdmissions,
                             long ledgerAdmissionRequested, long ledgerAdmissionSkipped,
                             long spacingSkipped,
                             Map<String, Long> spacingSkippedByCategory,
                             int lastLedgerAdmissionDrainCount,
                             boolean chunkComplementsEnabled, int maxLedgerAdmissionsPerTick,
                             int maxLedgerComplementScanChunksPerTick, int lastLedgerComplementScanChunks,
                             long planningPressureSkipped,
                             long decorationPressureSkipped, long plannedParked, long plannedResumed,
                             long plannedCapSkipped, Map<String, Long> plannedCapSkippedByType,
                             Map<String, Long> plannedPriorityEvictedByType, long plannedPruned, long activePlanned,
                             long activeResumed, long activeResumeCapSkipped, long activeResumeFailed,
                             long decorationStaleSkipped, long activeWaitingEvents, long plannedSweepParked,
                             long plannedShutdownPersisted, long activeFastLaneTicks,
                             long activeFastLaneBlockOperations, long activeFastLaneCompletions,
                             long complementFastLaneTicks, long complementFastLaneBlockOperations,
                             long complementFastLaneCompletions, long unknownBoundsHydrated,
                             long unknownBoundsParked, long unknownBoundsSkipped, int planningInFlight,
                             int maxPlanningInFlight, long planningInflightSkipped, long catalogWarmupSkipped,
                             int touchedChunkHintBacklog, long touchedChunkHintsRecorded,
                             long touchedChunkHintsDrained, long touchedChunkHintOverflow,
                             long watchdogLastStallEpochMillis, long watchdogDumps,
                             long watchdogLastSuppressedEpochMillis, long watchdogSuppressed,
                             long watchdogLastPauseSuppressedEpochMillis, long watchdogPauseSuppressed,
                             long activeDecorationStaleSkipped, long activeDecorationSweepInspections,
                             long activeDecorationSweepSkipped, long activeDecorationStopSkipped,
                             long activeStoredDecorationStaleSkipped, int activeDecorationStaleThresholdTicks,
                             long activeLongWaitWarnings, Map<String, Integer> pendingByType,
                             Map<String, Integer> plannedByType,
                             Map<String, Integer> activeStoredByType, List<QueueSample> samples,
                             List<QueueSample> plannedSamples, List<QueueSample> activeStoredSamples,
                             Map<String, Integer> ledgerByType, List<QueueSample> ledgerSamples) {
    }

    public record QueueSample(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
                              String generationType, int ageTicks, int estimatedBlocks, ChunkBounds chunkBounds,
                              String state, int activeSteps, int activeLastProgressAgeTicks, int activeWaitingAgeTicks,
                              int activeStaleAgeTicks) {
    }

    public record DecorationStats(int pendingDecorations, int pendingTotal, int maxPendingDecorations,
                                  long queued, long placed, long rejected, long pressureSkipped, long skipped,
                                  long dropped, long expired, long staleSkipped) {
    }

}

/*
 * Schedules chosen legacy structure placements onto the server thread and reports on the backlog.
 * Callers enqueue keyed placements, or buffer natural ones for ledger admission. Each tick,
 * process() ages the live queue, computes missing bounds, moves stale entries into a persistent
 * planned store, resumes stored work, turns ledger entries into per-chunk complement tasks, and
 * then runs a priority-sorted slice of the queue under a work-unit and time budget. Large or
 * scripted structures become phased placements that write a bounded number of blocks per tick and
 * can be saved at stop and resumed. One lock guards the shared maps and counters, and a daemon
 * watchdog thread watches the tick heartbeat and logs thread stacks when ticks stall.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyEnsureBlocksTransformer;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyNaturalAirCleaner;
import elvinor.reccomplex.legacy.LegacyNaturalTerrainBlender;
import elvinor.reccomplex.legacy.LegacyPlacementPlan;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyRuinsTransformer;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructurePlacer;
import elvinor.reccomplex.legacy.LegacyTransformedPlacementTarget;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.SimpleLegacyStructurePlacer;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Every member is static. The maps, the recent ring and the counters are read and written under
 * LOCK. The heartbeat fields are volatile for the watchdog thread. The two sweep cursors and the
 * last script-child tick are updated without the lock from the tick methods.
 */
public final class LegacyDeferredWorldgenPlacements
{
    /**
     * Groups conversion-report warnings for rate limiting: entries with the same kind and id share
     * one counter in DEFERRED_REPORT_WARNING_COUNTS, whichever structure produced them.
     */
    private record DeferredReportWarningKey(LegacyConversionReport.Kind kind, String id)
    {
    }

    /**
     * Outcome of one tryProcess call. process() keeps WAITING and IN_PROGRESS entries in the live
     * queue and removes the entry for every other result. WAITING is charged only the one-unit
     * waiting-check cost; every other result is charged the entry's full work cost.
     */
    enum ProcessResult
    {
        /** Placement is waiting on live world/chunk observations or retry cooldowns. */
        WAITING,
        /** Placement made bounded progress but still has future work. */
        IN_PROGRESS,
        /** Parked in the planned store (persistent). */
        PLANNED,
        /** Finished placement. */
        PLACED,
        /** Skipped: cap pressure, stale, unsafe, already complete from another path, etc. */
        SKIPPED
    }

    /** Result of attempting to enqueue a root deferred placement. */
    private enum QueueAttempt
    {
        /**
         * The placement was inserted into the live queue just now.
         */
        QUEUED,
        /**
         * An equal key is already queued; enqueueOrPark treats this as success and does nothing
         * further.
         */
        ALREADY_PENDING,
        /**
         * The total, backlog or decoration check refused it; enqueueOrPark then tries the planned
         * store when bounds are known.
         */
        PRESSURE
    }

    /**
     * Records why a placement was parked. recordPlannedPark always adds to plannedParked and uses
     * this value to pick one extra sub-counter, if any.
     */
    private enum PlannedParkSource
    {
        /**
         * Parked by enqueueOrPark because the live queue refused it at admission.
         */
        ADMISSION,
        /**
         * Parked from tryProcess after its chunks stayed unloaded for the passive wait.
         */
        PASSIVE,
        /**
         * Parked while bounds were first being computed for an entry queued without them; counted
         * as unknownBoundsParked.
         */
        HYDRATE,
        /**
         * Parked by the rotating stale sweep; counted as plannedSweepParked.
         */
        SWEEP,
        /**
         * Written to the store while the server stops; counted as plannedShutdownPersisted.
         */
        SHUTDOWN,
        /**
         * A script child that did not fit the live queue; counted only in plannedParked.
         */
        SCRIPT_CHILD_OVERFLOW
    }

    // Chunk hint used as both key and value of the insertion-ordered touched-chunk map
    private record ChunkHint(String dimensionId, int chunkX, int chunkZ)
    {
    }

    /** Chunk bounds touched by a deferred placement, inclusive. */
    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        /** Returns how many chunk positions these bounds cover. */
        public int chunkCount()
        {
            // Both ends are inclusive, so bounds of chunks 2..4 on X and 0..0 on Z give (4 - 2 +
            // 1) * (0 - 0 + 1) = 3 chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    /**
     * One entry of the recent-event ring shown by diagnostics and the watchdog. status is a short
     * tag such as queued, planned, placed or a skip reason; for planning-token and catalog skips
     * the origin is the chunk centre at y 0 rather than a structure origin.
     */
    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
                                  String status)
    {
    }

    /** Natural placement awaiting server-thread ledger admission. */
    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds)
    {
    }

    /**
     * Decoration queue occupancy and lifetime counters, all read in one hold of LOCK by
     * decorationStats() so they agree with each other.
     */
    public record DecorationStats(int pendingDecorations, int pendingTotal, int maxPendingDecorations, long queued, long placed, long rejected, long pressureSkipped, long skipped, long dropped, long expired, long staleSkipped)
    {
    }

    /**
     * Totals summed over every level's planned store by plannedStats(). Samples are capped at 8
     * across all levels because each store is only asked for the samples still missing.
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

    /**
     * Same shape as PlannedStats, summed over the stores of saved phased placements that wait to
     * be resumed.
     */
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

    /**
     * Totals over every level's generation ledger: entry count and chunk counts split into
     * completed, pending and ready, plus type counts and up to 8 samples.
     */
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

    /**
     * One placement as shown in diagnostics. For entries with no phased placement the
     * PendingPlacement getters yield 0 steps, -1 last-progress age, 0 waiting age and 0 stale age,
     * so those fields read as not started.
     */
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

    /**
     * Stack capture for the freeze watchdog: the thread named Server thread, if it was captured,
     * and up to 24 server and worker threads in name order.
     */
    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            // Copied so later changes by the caller cannot alter the capture; a null list becomes
            // empty, so the idle checks always have a list to walk.
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        /**
         * Narrows the combined list to the Worker-Main- pool, which workerThreadsIdle checks for
         * idleness.
         */
        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream().filter(thread -> thread.name().startsWith("Worker-Main-")).toList();
        }
    }

    /**
     * One tick's phased progress: the step result, whether the fast lane ran more than one quantum
     * or more than 128 operations, and the total operations done that tick.
     */
    private record ActivePlacementStep(PhasedLegacyStructurePlacement.StepResult result, boolean boosted, int workDone) {
        private static ActivePlacementStep normal(PhasedLegacyStructurePlacement.StepResult result) {
            // A plain single step is never boosted, so recordPhasedFastLane ignores it and only
            // fast-lane ticks reach the fast-lane counters.
            return new ActivePlacementStep(result, false, result.workDone());
        }
    }

    /**
     * Name, state and formatted frames of one thread; stackFrames keeps at most 32 frames plus a
     * remainder marker.
     */
    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        WatchdogThread {
            // A null frame list becomes empty and any list is copied, so a capture cannot change
            // after it is taken.
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    /**
     * What expanding a finished phased root's scripts added: the extra placement result to merge
     * into the root's, and how many children were queued or parked.
     */
    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements)
    {
    }

    /**
     * One coordinate frame a nested child is placed through: a transform applied around origin
     * over a width by length footprint. Keys carry a list of these, and frameTarget wraps the
     * world target once per frame.
     */
    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        TransformFrame {
            // Stored immutable because frames become part of Key, whose equals and hash must not
            // change while it sits in a map.
            origin = origin.immutable();
            // Width and length are at least 1 and a null transform means identity, so frames built
            // from empty or partial child data still describe a valid one-block footprint.
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    /**
     * Pairs a queue entry with its precomputed scheduling facts, so the sort compares plain values
     * instead of checking chunks and players inside the comparator.
     */
    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

    /**
     * Sort facts for one queue entry; compareScheduling uses them in this order: stage from the
     * three chunk flags, interactive priority, player distance, estimated blocks, enqueue order.
     */
    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded,
                          boolean interactivePriority, double nearestPlayerDistanceSqr,
                          int estimatedBlocks, long enqueueOrder) {
    }

    private enum ActiveResumeResult {
        /**
         * The placement is in the live queue now, or already was; resumeActivePlacements removes
         * the stored copy.
         */
        RESUMED,
        /**
         * The live queue had no room; the stored copy stays in its store for a later tick.
         */
        FULL,
        /**
         * The placement could not be rebuilt from storage; the stored copy is removed so it is not
         * retried forever.
         */
        FAILED
    }

    enum DeferredWarningLogMode {
        /**
         * Print the warning as usual.
         */
        LOG,
        /**
         * Print one notice that further warnings for this kind and id are hidden for the session.
         */
        SUPPRESS_NOTICE,
        /**
         * Print nothing.
         */
        SUPPRESS
    }

    /**
     * Identity of one deferred placement. The live queue, the admission buffer, both stores and
     * the ledger all match entries by record equality over every component, so two requests that
     * differ only in variables, frames, seed or complement chunk are separate placements.
     */
    record Key(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
               String generationType, int scriptDepth, long scriptSeed, Set<String> variables,
               List<TransformFrame> targetFrames, Integer complementChunkX, Integer complementChunkZ) {
        /**
         * Builds a key for a whole placement, with no complement chunk.
         */
        Key(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
            String generationType, int scriptDepth, long scriptSeed, Set<String> variables,
            List<TransformFrame> targetFrames) {
            this(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames, null, null);
        }

        Key {
            // A null transform becomes NONE here, so a null and an explicit NONE give equal keys.
            if (transform == null) {
                transform = LegacyPlacementTransform.NONE;
            }
            // Normalizing the generation type keeps spelling differences from creating duplicate
            // keys for the same placement.
            generationType = LegacyGenerationTypes.normalize(generationType);
            // Negative depths collapse to 0, which scriptChild() treats as a root.
            scriptDepth = Math.max(0, scriptDepth);
            // Copies into immutable collections so the key's hash cannot change after it is used
            // in a map; null becomes empty.
            variables = variables == null ? Set.of() : Set.copyOf(variables);
            targetFrames = targetFrames == null ? List.of() : List.copyOf(targetFrames);
        }

        /**
         * Decorations have their own share of the queue, a size-based work cost and stale-skip
         * rules that other types do not.
         */
        boolean decoration() {
            return "decoration".equals(generationType);
        }

        /**
         * Depth above 0 marks a child planned by a parent's scripts. Such entries are held to one
         * unit of child work every 3 ticks unless they qualify for the fast lane, and they log
         * quietly unless verbose logging is on.
         */
        boolean scriptChild() {
            return scriptDepth > 0;
        }

        /**
         * A complement task places only the part of a structure inside one chunk; both coordinates
         * must be set, a key with only one of them is treated as a whole placement.
         */
        boolean complementTask() {
            return complementChunkX != null && complementChunkZ != null;
        }

        /**
         * The same placement restricted to one chunk, for example chunk (3, -2) of a ledger entry;
         * all other components are kept so rootKey() can recover the original.
         */
        Key complementChunk(int chunkX, int chunkZ) {
            return new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames, chunkX, chunkZ);
        }

        /**
         * Drops the complement chunk so the result equals the key of the whole placement; a key
         * that is not a complement task is returned unchanged.
         */
        Key rootKey() {
            return complementTask() ? new Key(dimension, structureId, origin, transform, generationType, scriptDepth, scriptSeed, variables, targetFrames) : this;
        }
    }

    /**
     * Mutable queue entry for one Key. Besides size and order it holds the cached chunk bounds
     * and, once phasing starts, the phased placement with its report and tick stamps. Tick fields
     * use Long.MIN_VALUE to mean unset. Its fields are not guarded by LOCK; only the map that
     * holds it is.
     */
    private static final class PendingPlacement {
        private final Key key;
        private final int estimatedBlocks;
        /**
         * Global sequence number. It is the scheduler's last tie-breaker and the cursor the
         * round-robin sweeps resume from.
         */
        private final long enqueueOrder;
        /**
         * Set for explicit user placements; compareScheduling puts such entries ahead of others in
         * the same stage.
         */
        private final boolean interactivePriority;
        /**
         * Server tick of the first ageing, not of insertion.
         */
        private long enqueueTick = Long.MIN_VALUE;
        /**
         * Counts process() ticks while queued. It drives the passive-wait park at 200 ticks and
         * expiry after 6000, and it is what gets saved when the entry is parked.
         */
        private int ageTicks;
        /**
         * Last computed bounds, kept even before the placement becomes active so sweeps and
         * scheduling can use them.
         */
        private ChunkBounds cachedChunkBounds;
        private PhasedLegacyStructurePlacement activePlacement;
        private LegacyConversionReport activeReport;
        private ChunkBounds activeChunkBounds;
        /**
         * True when the structure has world scripts; processActivePlacement then plans the
         * children once the phased root finishes.
         */
        private boolean activeScriptExpansion;
        /**
         * With the next field, ensures the waiting event and the long-wait warning are each
         * reported once per waiting period.
         */
        private boolean activeWaitingReported;
        private boolean activeLongWaitingReported;
        /**
         * Distinguishes waiting on neighbour chunks during a step from waiting on the placement's
         * own chunks, for the state label in samples.
         */
        private boolean activeNeighborWaiting;
        private long activeStartTick = Long.MIN_VALUE;
        private long activeLastProgressTick = Long.MIN_VALUE;
        /**
         * Tick of the last active-progress entry added to the recent ring, used to throttle those
         * entries to one per 200 ticks.
         */
        private long activeLastProgressRecentTick = Long.MIN_VALUE;
        private long activeWaitingSinceTick = Long.MIN_VALUE;
        /**
         * Highest step count seen, so a restored placement never reports fewer steps than were
         * saved.
         */
        private int activeLastStepCount;

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder) {
            this(key, estimatedBlocks, enqueueOrder, false);
        }

        private PendingPlacement(Key key, int estimatedBlocks, long enqueueOrder, boolean interactivePriority) {
            this.key = key;
            // Negative estimates become 0, which decorationPlacementWorkCost treats as the minimum
            // cost of 1.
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

        private void ageOneTick(long serverTick) {
            // The first call fixes enqueueTick; every call adds one tick of age, so age counts
            // processed ticks, not wall time.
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
            // Returns a fresh empty report when none is set, so callers never receive null.
            return activeReport == null ? new LegacyConversionReport() : activeReport;
        }

        private ChunkBounds activeChunkBounds() {
            return activeChunkBounds;
        }

        private boolean activeScriptExpansion() {
            return activeScriptExpansion;
        }

        private ChunkBounds knownChunkBounds() {
            // Active bounds take precedence once phasing starts; before that the last cached
            // bounds, or null, are used.
            return activeChunkBounds != null ? activeChunkBounds : cachedChunkBounds;
        }

        private void cacheChunkBounds(ChunkBounds chunkBounds) {
            // Null is ignored so a later call without bounds cannot erase bounds already known.
            if (chunkBounds != null) {
                cachedChunkBounds = chunkBounds;
            }
        }

        private void startActivePlacement(PhasedLegacyStructurePlacement activePlacement,
                                          LegacyConversionReport activeReport, ChunkBounds activeChunkBounds,
                                          boolean activeScriptExpansion, long serverTick) {
            // Starts phasing: progress counts from this tick, the waiting period and progress
            // throttle reset, and the step count begins at whatever the placement already reports.
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            activeStartTick = serverTick;
            activeLastProgressTick = serverTick;
            activeLastProgressRecentTick = Long.MIN_VALUE;
            activeWaitingSinceTick = Long.MIN_VALUE;
            activeNeighborWaiting = false;
            activeLastStepCount = activePlacement == null ? 0 : activePlacement.steps();
            cacheChunkBounds(activeChunkBounds);
        }

        private void restoreActivePlacement(PhasedLegacyStructurePlacement activePlacement,
                                            LegacyConversionReport activeReport, ChunkBounds activeChunkBounds,
                                            boolean activeScriptExpansion, long serverTick, int activeAgeTicks,
                                            int activeLastProgressAgeTicks, int activeWaitingAgeTicks,
                                            int activeSteps) {
            // Rebuilds tick stamps from the ages saved by storedActivePlacement. A last-progress
            // age below 0 means none was recorded, and a waiting age of 0 or less means not
            // waiting. For example, saved ages 500 and 40 at tick 10000 give a start tick of 9500
            // and a last-progress tick of 9960.
            this.activePlacement = activePlacement;
            this.activeReport = activeReport;
            this.activeChunkBounds = activeChunkBounds;
            this.activeScriptExpansion = activeScriptExpansion;
            // Stored ages are turned back into absolute ticks relative to the current server tick.
            activeStartTick = serverTick - Math.max(0, activeAgeTicks);
            activeLastProgressTick = activeLastProgressAgeTicks < 0 ? Long.MIN_VALUE
                    : serverTick - Math.max(0, activeLastProgressAgeTicks);
            activeLastProgressRecentTick = Long.MIN_VALUE;
            activeWaitingSinceTick = activeWaitingAgeTicks <= 0 ? Long.MIN_VALUE
                    : serverTick - Math.max(0, activeWaitingAgeTicks);
            // Waiting is reported afresh after a resume, since the reported flags are not saved.
            activeWaitingReported = false;
            activeLongWaitingReported = false;
            activeNeighborWaiting = false;
            // Takes the larger of the saved count and the restored placement's own count.
            activeLastStepCount = Math.max(activeSteps, activePlacement == null ? 0 : activePlacement.steps());
            cacheChunkBounds(activeChunkBounds);
        }

        /**
         * The inverse of restoreActivePlacement: absolute tick stamps become ages relative to
         * serverTick and the phased placement's snapshot is captured. Returns null when nothing is
         * active, which persistPendingQueueAtStop counts as a failure.
         */
        private LegacyActiveWorldgenPlacements.StoredActivePlacement storedActivePlacement(long serverTick) {
            if (activePlacement == null) {
                return null;
            }
            // An unset start tick stores age 0, and a start tick later than serverTick clamps to
            // 0.
            int activeAgeTicks = activeStartTick == Long.MIN_VALUE ? 0
                    : (int) Math.max(0L, serverTick - activeStartTick);
            return LegacyActiveWorldgenPlacements.StoredActivePlacement.from(key, estimatedBlocks, knownChunkBounds(),
                    ageTicks, activeScriptExpansion, activeAgeTicks, activeLastProgressAgeTicks(serverTick),
                    activeWaitingAgeTicks(serverTick), activeStepCount(), activePlacement.snapshot());
        }

        /**
         * Marks waiting on the placement's own chunks. The waiting clock starts on the first call
         * of a period only, and true is returned only for the first report, so the caller counts
         * and logs each waiting period once.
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

        /**
         * Same as markActiveWaitingReported but for neighbour-chunk waits; both kinds share one
         * waiting period and one reported flag, so switching kind mid-wait is not reported again.
         */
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

        /**
         * Called when a step makes progress, ending the waiting period so the next wait starts a
         * new clock and is reported again.
         */
        private void clearActiveWaitingReported() {
            activeWaitingReported = false;
            activeLongWaitingReported = false;
            activeWaitingSinceTick = Long.MIN_VALUE;
            activeNeighborWaiting = false;
        }

        /**
         * State label for an active placement whose chunks are loaded, used in queue samples.
         */
        private String activeLoadedState() {
            return activeNeighborWaiting ? "active-neighbor-wait" : "active";
        }

        private boolean markLongActiveWaitingReported(long serverTick) {
            // Reported once per waiting period, after 600 ticks of waiting.
            if (activeWaitingAgeTicks(serverTick) >= 600 && !activeLongWaitingReported) {
                // Stays set until clearActiveWaitingReported, so a single long wait gives one
                // warning.
                activeLongWaitingReported = true;
                return true;
            }
            return false;
        }

        /**
         * The step count is always raised, but a step that did no work is not progress. A true
         * result asks the caller to add an active-progress recent entry. For example, progress at
         * ticks 1000, 1100 and 1200 returns true, false, true.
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
            // Never less than the largest count observed or restored; 0 when nothing is active.
            return activePlacement == null ? 0 : Math.max(activeLastStepCount, activePlacement.steps());
        }

        /**
         * -1 when nothing is active or no progress tick is known; otherwise ticks since the last
         * progress, clamped at 0.
         */
        private int activeLastProgressAgeTicks(long serverTick) {
            return activePlacement != null && activeLastProgressTick != Long.MIN_VALUE
                    ? (int) Math.max(0L, serverTick - activeLastProgressTick) : -1;
        }

        /**
         * 0 when not active or not in a waiting period; otherwise ticks since the wait began.
         */
        private int activeWaitingAgeTicks(long serverTick) {
            return activePlacement != null && activeWaitingSinceTick != Long.MIN_VALUE
                    ? (int) Math.max(0L, serverTick - activeWaitingSinceTick) : 0;
        }

        /**
         * Staleness is the longer of the waiting age and the time since progress, so a placement
         * that keeps waiting or keeps stalling both count.
         */
        private int activeStaleAgeTicks(long serverTick) {
            return LegacyDeferredWorldgenPlacements.effectiveActiveStaleAgeTicks(activeWaitingAgeTicks(serverTick),
                    activeLastProgressAgeTicks(serverTick));
        }
    }

    /**
     * Full diagnostic snapshot built by queueStats(). Counters are copied in one hold of LOCK
     * while store and ledger figures are gathered afterwards without it, so the parts may describe
     * slightly different moments.
     */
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
    /**
     * Guards PENDING, LEDGER_ADMISSIONS, RECENT, the chunk hints, the warning counts and every
     * counter and cached backlog value below.
     */
    private static final Object LOCK = new Object();
    /** Safety cap per server tick to avoid long pauses on huge deferred structures. */
    private static final int MAX_PLACEMENT_WORK_PER_TICK = 4;
    /** Cost of a natural/complement placement attempt once a runnable job reaches the server thread. */
    private static final int NATURAL_PLACEMENT_WORK = 4;
    /** Decoration passes are usually smaller, so let them spend less tick budget. */
    private static final int DECORATION_PLACEMENT_WORK = 1;
    /** Estimated decoration blocks per work unit. */
    private static final int DECORATION_BLOCKS_PER_WORK = 512;
    /** Checking live chunks/worldgen-claims is real server-thread work and should not be free. */
    private static final int WAITING_CHECK_WORK = 1;
    /** Large structures are applied to the world in batches across ticks. */
    private static final int PHASED_PLACEMENT_BLOCK_THRESHOLD = 256;
    /** Maximum block-state operations applied during one already-gated large-placement tick. */
    private static final int MAX_BLOCK_OPERATIONS_PER_PHASED_STEP = 128;
    /** Minimum ticks between script child placements. */
    private static final int SCRIPT_CHILD_PLACEMENT_INTERVAL_TICKS = 3;
    /**
     * Absolute per-tick ceiling for deferred legacy placement work. The work-unit budget remains the
     * scheduler, but this keeps one malformed or abnormally large plan from monopolizing a tick.
     */
    private static final long MAX_PROCESS_NANOS_PER_TICK = 4_000_000L;
    /** Keep a small bounded backlog rather than evicting existing work. */
    private static final int MAX_PENDING_PLACEMENTS = 256;
    private static final int PRESSURE_LOG_INTERVAL = 64;
    /** Passive neighbors should not hold import slots forever while their home chunk exists only as proto. */
    private static final int MAX_PASSIVE_WAIT_TICKS = 200;
    /** Ordinary neighbors leave the hot live queue only as a fallback, after five minutes. */
    private static final int MAX_PENDING_AGE_TICKS = 6_000;
    private static final int MAX_RECENT_PLACEMENTS = 12;
    private static final int MAX_QUEUE_STAT_SAMPLES = 8;
    private static final int MAX_PLANNED_RESUMES_PER_TICK = 4;
    private static final int MAX_PLANNED_RESUMES_PER_CHUNK_LOAD = 2;
    private static final int MAX_ACTIVE_RESUMES_PER_TICK = 4;
    private static final int MAX_ACTIVE_RESUMES_PER_CHUNK_LOAD = 2;
    private static final int MAX_LEDGER_COMPLEMENTS_PER_TICK = 4;
    private static final int MAX_LEDGER_COMPLEMENTS_PER_CHUNK_LOAD = 2;
    private static final int MAX_STALE_PARK_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_STALE_PARK_SWEEP_PARKS_PER_TICK = 8;
    /** Full import queues can be all stale live waiters, so keep this independent of import capacity but bounded per tick. */
    private static final int MAX_ACTIVE_WAIT_SWEEP_INSPECTIONS_PER_TICK = 32;
    private static final int MAX_ACTIVE_WAIT_SWEEP_SKIPS_PER_TICK = 8;
    /** Bound on stale stored live decoration entries pruned per tick. */
    private static final int MAX_STORED_ACTIVE_DECORATION_PRUNES_PER_TICK = 8;
    private static final int MAX_UNKNOWN_BOUNDS_HYDRATIONS_PER_TICK = 4;
    private static final int MAX_READY_BACKLOG_FOR_WORLDGEN_ADMISSION = 16;
    private static final int MAX_SCRIPT_CHILD_LIVE_ENQUEUES_PER_EXPANSION = 16;
    /** Cap loaded-neighbor hints independently of import backlog so the hint map cannot grow without bound. */
    private static final int MAX_TOUCHED_CHUNK_HINTS = 512;
    /** Bound on touched chunk hints drained per tick. */
    private static final int MAX_TOUCHED_CHUNK_HINT_DRAINS_PER_TICK = 16;
    /** Keep long-running waits visible without spamming at the normal waiting-age warning cadence. */
    private static final int ACTIVE_PROGRESS_RECENT_INTERVAL_TICKS = 200;
    /** Active waits longer than this get a warning. */
    private static final int ACTIVE_WAIT_WARNING_TICKS = 600;
    /** Active decoration waits longer than this count as stale. */
    private static final int MAX_ACTIVE_DECORATION_WAIT_TICKS = 2400;
    private static final long WATCHDOG_POLL_MILLIS = 1_000L;
    /** Limits repeated deferred report warnings per kind and id so the log stays readable. */
    private static final int MAX_DEFERRED_REPORT_WARNINGS_PER_KEY = 3;
    /**
     * Shared structure loader; tryProcess, complement tasks, bounds hydration, script expansion
     * and active restores all load through it.
     */
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    /**
     * Places a root and plans its script children, using the same block-state resolver and library
     * as the rest of the class.
     */
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);
    /**
     * The live queue keyed by Key, in insertion order. trimPendingIfNeeded removes from the front,
     * and the round-robin sweeps walk it in this order.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    /**
     * Natural placements accepted from planning threads that wait for the server thread to write
     * them into the ledger; drained oldest first.
     */
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    /**
     * Newest-first ring of at most 12 events; see addRecent.
     */
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    /**
     * Loaded chunks waiting to trigger targeted resumes. Insertion order makes the first key the
     * oldest, which is both evicted on overflow and drained first; re-recording a hint keeps its
     * original position.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();
    /**
     * Per kind and id count of rate-limited warnings for the session; only clearForTests resets
     * it.
     */
    private static final Map<DeferredReportWarningKey, Integer> DEFERRED_REPORT_WARNING_COUNTS = new HashMap<>();
    private static long decorationQueued;
    private static long decorationPlaced;
    private static long decorationRejected;
    private static long decorationPressureSkipped;
    private static long decorationSkipped;
    /** Natural queue entries discarded before replay after staleness or targeted area removal. */
    private static long decorationDropped;
    private static long decorationExpired;
    private static long planningPressureSkipped;
    /**
     * Village pressure skips are counted apart from planningPressureSkipped and only appear in
     * their own log line.
     */
    private static long villagePlanningPressureSkipped;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedResumed;
    private static long plannedCapSkipped;
    /**
     * Planned-store cap skips keyed by display generation type.
     */
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    /**
     * Entries pushed out of a full planned store by an arriving placement, keyed by the evicted
     * entry's display type.
     */
    private static final Map<String, Long> plannedPriorityEvictedByType = new HashMap<>();
    /** Durable pending plans discarded without replay after staleness or targeted area removal. */
    private static long plannedPruned;
    private static long activePlanned;
    private static long activeResumed;
    private static long activeResumeCapSkipped;
    private static long activeResumeFailed;
    private static long ledgerPlanned;
    private static long ledgerComplementQueued;
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;
    private static long ledgerCapSkipped;
    private static long ledgerAdmissionRequested;
    private static long ledgerAdmissionSkipped;
    private static long spacingSkipped;
    private static final Map<String, Long> spacingSkippedByCategory = new HashMap<>();
    /**
     * How many admissions the most recent per-tick drain handled; 0 when draining is disabled.
     */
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
    /**
     * Planning tokens held by worker threads; taken in tryAcquireWorldgenPlanning and returned by
     * releaseWorldgenPlanning, never below 0.
     */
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
    /**
     * Tick when a script child last did work; other children wait until 3 ticks have passed.
     */
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    /**
     * Enqueue order of the last entry the stale-park sweep inspected; the next sweep starts after
     * it.
     */
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    /**
     * Enqueue order of the last entry the active-decoration sweep inspected; the next sweep starts
     * after it.
     */
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    /**
     * Monotonic counter; it is pre-incremented, so the first order handed out is 1.
     */
    private static long nextEnqueueOrder;
    /** Cached backlog counts for the performance HUD and operator diagnostics. */
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * Set by every heartbeat and cleared at server stop; the watchdog does nothing while it is
     * null.
     */
    private static volatile MinecraftServer watchedServer;
    /**
     * Starts at class load so the watchdog never compares against an unset time.
     */
    private static volatile long lastServerTickNanos = System.nanoTime();
    /**
     * Tick count shown in watchdog logs and used by queueStats to measure ages when no server is
     * passed.
     */
    private static volatile long lastServerTickCount;
    /**
     * When the watchdog last dumped or suppressed a stall; another check waits three thresholds
     * after it.
     */
    private static volatile long lastWatchdogDumpNanos;
    /**
     * Set once under LOCK so at most one watchdog thread is ever started.
     */
    private static volatile boolean watchdogStarted;
    /**
     * Pressure and cap skips log on the first occurrence and then on every 64th.
     */
    private static final int LOG_THROTTLE_EVERY = 64;

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private LegacyDeferredWorldgenPlacements()
    {
    }

    /** Queues a source-derived structure for server-thread placement. */
    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin)
    {
        // Each overload fills one more default in turn: no transform, the natural type, zero
        // estimated blocks and unknown bounds.
        return enqueue(dimension, structureId, origin, LegacyPlacementTransform.NONE);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform)
    {
        return enqueue(dimension, structureId, origin, transform, "natural");
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                  String generationType)
    {
        return enqueue(dimension, structureId, origin, transform, generationType, 0);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                  String generationType, int estimatedBlocks)
    {
        return enqueue(dimension, structureId, origin, transform, generationType, estimatedBlocks, null);
    }

    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                  String generationType, int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        // Public enqueues always build root keys: depth 0, seed 0, no variables and no frames.
        // False means the key was already queued or the queue refused it; nothing is parked on
        // this path.
        Key key = new Key(dimension, structureId, origin.immutable(), transform == null ? LegacyPlacementTransform.NONE : transform, generationType, 0, 0L, Set.of(), List.of());
        return enqueue(key, estimatedBlocks, knownChunkBounds);
    }

    /**
     * Requests server-thread ledger admission for a natural placement. When chunk complements are
     * disabled, the placement is queued directly instead.
     */
    public static boolean requestNaturalLedger(ResourceKey<Level> dimension, String structureId, BlockPos origin,
                                               LegacyPlacementTransform transform, int estimatedBlocks, ChunkBounds chunkBounds)
    {
        // Public variant with no level. When complements are off it uses the plain enqueue; when
        // the admission buffer is full it falls to a null fallback ledger, which planLedgerEntry
        // rejects.
        return requestNaturalLedger(null, null, RCConfig.legacyWorldgenMaxGenerationLedgerEntries(), dimension,
                structureId, origin, transform, estimatedBlocks, chunkBounds);
    }

    static boolean requestNaturalLedger(ServerLevel level, String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                        int estimatedBlocks, ChunkBounds chunkBounds)
    {
        // Without a level there is neither a planned store nor a ledger to fall back on, so the
        // request is refused.
        if (level == null)
            return false;
        return requestNaturalLedger(level, null, RCConfig.legacyWorldgenMaxGenerationLedgerEntries(),
                level.dimension(), structureId, origin, transform, estimatedBlocks, chunkBounds);
    }

    private static boolean requestNaturalLedger(ServerLevel level, LegacyGenerationLedger fallbackLedger,
                                                int fallbackLedgerCap, ResourceKey<Level> dimension,
                                                String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                                int estimatedBlocks, ChunkBounds chunkBounds)
    {
        // With complements off there is no ledger; natural placements go to the live queue, and
        // with a level they may park in the planned store instead.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled())
        {
            if (level != null)
                return enqueueOrPark(level, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
            return enqueue(dimension, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
        }
        // Ledger entries need an id, an origin and known chunk bounds; requests missing any are
        // refused here without counting.
        if (structureId == null || structureId.isBlank() || origin == null || chunkBounds == null)
            return false;
        Key key = new Key(dimension, structureId, origin.immutable(),
                transform == null ? LegacyPlacementTransform.NONE : transform,
                "natural", 0, 0L, Set.of(), List.of());
        LedgerAdmission admission = new LedgerAdmission(key, Math.max(0, estimatedBlocks), chunkBounds);
        boolean bufferFull = false;
        int pendingAdmissions = 0;
        int admissionCap = 0;
        boolean accepted = false;
        synchronized (LOCK)
        {
            // A duplicate request counts as accepted without touching any counter or the recent
            // ring.
            if (LEDGER_ADMISSIONS.containsKey(key))
                return true;
            admissionCap = RCConfig.legacyWorldgenMaxPendingLedgerAdmissions();
            pendingAdmissions = LEDGER_ADMISSIONS.size();
            // A cap of 0 or less disables buffering, so every request takes the direct ledger
            // write below.
            if (admissionCap <= 0 || pendingAdmissions >= admissionCap)
                bufferFull = true;
            else
            {
                LEDGER_ADMISSIONS.put(key, admission);
                ledgerAdmissionRequested++;
                addRecent(new RecentPlacement(structureId, dimension, origin, key.transform().serializedName(), "ledger-admission"));
                accepted = true;
                if (shouldLogPlacementDetails(key))
                    RecurrentComplex.LOGGER.debug("Accepted legacy RC natural structure '{}' at {} for server-thread ledger admission (transform={}, chunks={}..{}, {}..{})",
                            structureId, origin.toShortString(), key.transform().serializedName(),
                            chunkBounds.minChunkX(), chunkBounds.maxChunkX(), chunkBounds.minChunkZ(), chunkBounds.maxChunkZ());
            }
        }
        // Stats for accepted placements are recorded after the lock is released.
        if (accepted)
        {
            recordNaturalAccepted(key);
            return true;
        }
        // Buffer full: write straight into the ledger instead. For example, with a cap of 64 and
        // 64 buffered admissions, the 65th goes here, and only a refusal there counts as a skip.
        if (bufferFull)
        {
            boolean stored = level != null ? planLedgerEntry(level, key, admission.estimatedBlocks(), admission.chunkBounds())
                    : planLedgerEntry(fallbackLedger, fallbackLedgerCap, key, admission.estimatedBlocks(), admission.chunkBounds());
            if (stored)
            {
                recordNaturalAccepted(key);
                return true;
            }
        }
        // Reached when the buffer was full and the ledger refused the entry or could not be
        // reached.
        long skipped = recordLedgerAdmissionSkipped(key);
        if (shouldLogPressureSkip(skipped))
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural ledger admission for '{}' at {}: pending admissions are full ({}/{})",
                    structureId, origin.toShortString(), pendingAdmissions, admissionCap);
        return false;
    }

    /**
     * Enqueues with unknown bounds; hydrateUnknownBoundsPlacements computes them on a later tick.
     */
    private static boolean enqueue(Key key, int estimatedBlocks)
    {
        return enqueue(key, estimatedBlocks, null);
    }

    /**
     * Inserts into the live queue without the ready-backlog check used for root admission; only
     * the total and decoration budgets apply. It serves children, complements, drained admissions
     * and public callers, returns false on a duplicate or when full, and never parks.
     */
    private static boolean enqueue(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        synchronized (LOCK)
        {
            if (PENDING.containsKey(key))
                return false;
            // Capacity is the configured maximum clamped to 0..256, so a configured 1000 still
            // stops at 256 entries, and 0 refuses everything.
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements()))
            {
                planningPressureSkipped++;
                return false;
            }
            // Decorations also have their own pending budget.
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements()))
            {
                decorationPressureSkipped++;
                return false;
            }
            // Drops the oldest entries while the map holds 256 or more, before the new one is
            // added.
            trimPendingIfNeeded();
            // Pre-incrementing under the lock gives each entry a unique, increasing order.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration())
                decorationQueued++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "queued"));
        }
        // Stats and logging run after releasing the lock.
        recordNaturalAccepted(key);
        if (shouldLogPlacementDetails(key))
            RecurrentComplex.LOGGER.debug("Queued legacy RC {} structure '{}' at {} for deferred server placement (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(), key.origin().toShortString(), key.transform().serializedName());
        return true;
    }

    /**
     * Enqueues directly when the live queue has capacity; otherwise parks the placement in the planned store.
     * Use at admission sites when post-worldgen structures should not silently vanish under worldgen pressure.
     */
    static boolean enqueueOrPark(ServerLevel level, String structureId, BlockPos origin,
                                 LegacyPlacementTransform transform, String generationType, int estimatedBlocks,
                                 ChunkBounds knownChunkBounds)
    {
        // Background admissions carry no interactive priority.
        return enqueueOrPark(level, structureId, origin, transform, generationType, estimatedBlocks, knownChunkBounds,
                false);
    }

    /** Explicit user-initiated single placement must not compete behind background village/decoration parks. */
    static boolean enqueueExplicitOrPark(ServerLevel level, String structureId, BlockPos origin,
                                         LegacyPlacementTransform transform, String generationType,
                                         int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        // Interactive priority sorts this entry ahead of others in the same scheduling stage, and
        // it is passed on if the placement has to park.
        return enqueueOrPark(level, structureId, origin, transform, generationType, estimatedBlocks, knownChunkBounds,
                true);
    }

    private static boolean enqueueOrPark(ServerLevel level, String structureId, BlockPos origin,
                                         LegacyPlacementTransform transform, String generationType, int estimatedBlocks,
                                         ChunkBounds knownChunkBounds, boolean interactivePriority)
    {
        // Missing level or origin and blank ids are refused without counting anything.
        if (level == null || structureId == null || structureId.isBlank() || origin == null)
            return false;
        Key key = new Key(level.dimension(), structureId, origin.immutable(),
                transform == null ? LegacyPlacementTransform.NONE : transform,
                generationType, 0, 0L, Set.of(), List.of());
        // Parking goes to this level's planned store, capped by the configured stored-placement
        // maximum.
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.get(level);
        return enqueueOrPark(key, estimatedBlocks, knownChunkBounds, store,
                RCConfig.legacyWorldgenMaxStoredPlacements(), "admission-pressure", interactivePriority);
    }

    private static boolean enqueueOrPark(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds,
                                         LegacyPlannedWorldgenPlacements store, int cap, String reason)
    {
        return enqueueOrPark(key, estimatedBlocks, knownChunkBounds, store, cap, reason, false);
    }

    private static boolean enqueueOrPark(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds,
                                         LegacyPlannedWorldgenPlacements store, int cap, String reason,
                                         boolean interactivePriority)
    {
        // Unlike the plain enqueue, the root path also refuses while the ready and active backlog
        // sum to 16 or more.
        QueueAttempt attempt = tryEnqueueRootWorldgen(key, estimatedBlocks, knownChunkBounds, interactivePriority);
        if (attempt == QueueAttempt.QUEUED || attempt == QueueAttempt.ALREADY_PENDING)
            return true;
        if (store == null)
            return false;
        // The planned store needs bounds to decide later when chunks are ready, so a placement
        // without them is refused instead of parked.
        if (knownChunkBounds == null)
            return false;
        // The parked copy takes a fresh order number but is never put into PENDING.
        PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, nextEnqueueOrder(), interactivePriority);
        pending.cacheChunkBounds(knownChunkBounds);
        ProcessResult result = parkPendingInStore(pending, knownChunkBounds, store, cap, reason, PlannedParkSource.ADMISSION);
        // Only a successful park counts as acceptance; a SKIPPED park, because the store is full
        // or the key cannot be persisted, returns false.
        if (result == ProcessResult.PLANNED)
        {
            recordNaturalAccepted(key);
            return true;
        }
        return false;
    }

    /**
     * Background variant without interactive priority.
     */
    private static QueueAttempt tryEnqueueRootWorldgen(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        return tryEnqueueRootWorldgen(key, estimatedBlocks, knownChunkBounds, false);
    }

    /**
     * Checks duplicate, root admission and decoration budget in that order within one hold of
     * LOCK, so two threads cannot both take the last slot.
     */
    private static QueueAttempt tryEnqueueRootWorldgen(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds, boolean interactivePriority)
    {
        synchronized (LOCK)
        {
            if (PENDING.containsKey(key)) return QueueAttempt.ALREADY_PENDING;
            // Admission needs a free slot and fewer than 16 ready-plus-active entries with loaded
            // chunks, as last measured by the tick loop. For example, 10 ready and 6 active
            // entries refuse admission even with 200 free slots.
            if (!worldgenAdmissionAllows(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements(),
                    cachedReadyBacklog, cachedActiveBacklog))
            {
                planningPressureSkipped++;
                return QueueAttempt.PRESSURE;
            }
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(),
                    RCConfig.legacyDecorationMaxPendingPlacements()))
            {
                decorationPressureSkipped++;
                return QueueAttempt.PRESSURE;
            }
            trimPendingIfNeeded();
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder, interactivePriority);
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration()) decorationQueued++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "queued"));
        }
        recordNaturalAccepted(key);
        if (shouldLogPlacementDetails(key))
        {
            RecurrentComplex.LOGGER.debug("Queued legacy RC {} structure '{}' at {} for deferred server placement (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(),
                    key.origin().toShortString(), key.transform().serializedName());
        }
        return QueueAttempt.QUEUED;
    }

    /**
     * Heartbeats before and after processing; a stall inside process() or the spacing tick shows
     * up as a heartbeat that stops advancing.
     */
    public static void onServerTick(ServerTickEvent.Post event)
    {
        heartbeat(event.getServer());
        ensureWatchdogStarted();
        LegacyWorldgenSpacing.onServerTick(event.getServer());
        process(event.getServer());
        heartbeat(event.getServer());
    }

    public static void onChunkLoad(ChunkEvent.Load event)
    {
        // Only server levels record hints; the hint is acted on during a later tick by
        // drainTouchedChunkHints, not inside the load event.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        recordChunkLoadHint(level.dimension(), event.getChunk().getPos());
    }

    public static void onServerStopping(ServerStoppingEvent event)
    {
        // Buffered admissions go to the ledger now, so it is saved with them.
        drainLedgerAdmissions(event.getServer(), Integer.MAX_VALUE);
        // Everything still queued is then written to the active or planned stores, and the live
        // queue is cleared.
        persistPendingQueueAtStop(event.getServer());
        // Stops watchdog checks until the next tick's heartbeat sets it again.
        watchedServer = null;
    }

    public static int pendingCount()
    {
        synchronized (LOCK)
        {
            return PENDING.size();
        }
    }

    public static int pendingDecorationCount()
    {
        synchronized (LOCK)
        {
            return decorationPendingCountLocked();
        }
    }

    /**
     * Decoration capacity is the smaller of its own cap and half the global capacity; see
     * effectiveDecorationQueueCapacity.
     */
    public static boolean decorationQueueHasCapacity()
    {
        synchronized (LOCK)
        {
            return hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements());
        }
    }

    public static int decorationQueueCapacity()
    {
        // For example, caps of 200 decorations and 256 total give min(200, 128) = 128.
        return effectiveDecorationQueueCapacity(RCConfig.legacyDecorationMaxPendingPlacements(), RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    public static boolean planningQueueHasCapacity()
    {
        synchronized (LOCK)
        {
            return hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements());
        }
    }

    /**
     * Root admission adds the ready-backlog check on top of free slots; see
     * worldgenAdmissionAllows.
     */
    public static boolean worldgenAdmissionHasCapacity()
    {
        synchronized (LOCK)
        {
            return worldgenAdmissionAllows(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements(),
                    cachedReadyBacklog, cachedActiveBacklog);
        }
    }

    /**
     * Villages skip the ready-backlog check and need only a free slot.
     */
    public static boolean villageWorldgenAdmissionHasCapacity()
    {
        synchronized (LOCK)
        {
            return villageWorldgenAdmissionAllows(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements());
        }
    }

    public static int planningQueueCapacity()
    {
        return effectivePlanningQueueCapacity(RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    public static boolean tryAcquireWorldgenPlanning(ResourceKey<Level> dimension, int chunkX, int chunkZ)
    {
        // The default label only changes the text of skip logs.
        return tryAcquireWorldgenPlanning(dimension, chunkX, chunkZ, "worldgen");
    }

    /**
     * Takes one of a limited number of planning tokens, at least 1 whatever the config says. On
     * refusal it counts the skip, records a recent entry at the chunk centre and returns false. A
     * caller that gets true must call releaseWorldgenPlanning when done.
     */
    public static boolean tryAcquireWorldgenPlanning(ResourceKey<Level> dimension, int chunkX, int chunkZ, String planningLabel)
    {
        final int maxInFlight = Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning());
        final String label = planningLabel != null && !planningLabel.isBlank() ? planningLabel : "worldgen";
        int inFlight;
        synchronized (LOCK)
        {
            if (worldgenPlanningInFlight >= maxInFlight)
            {
                planningInflightSkipped++;
                long skipped = planningInflightSkipped;
                // Chunk centre at y 0: chunk 2 gives block 2 * 16 + 8 = 40.
                addRecent(new RecentPlacement("worldgen-planning", dimension,
                        new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8),
                        LegacyPlacementTransform.NONE.serializedName(),
                        "planning-inflight-skip"));
                if (shouldLogPressureSkip(skipped))
                {
                    RecurrentComplex.LOGGER.debug("Skipped legacy RC {} planning near chunk {}, {}: {} / {} planning worker token(s) in use ({} in-flight skip(s) so far)",
                            label, chunkX, chunkZ, worldgenPlanningInFlight, maxInFlight, skipped);
                }
                return false;
            }
            inFlight = ++worldgenPlanningInFlight;
        }
        if (inFlight > maxInFlight)
        {
            // Defensive check; the cap is enforced under the lock above
            RecurrentComplex.LOGGER.debug("Legacy RC planning in-flight unexpectedly exceeded cap: {} / {}", inFlight, maxInFlight);
        }
        return true;
    }

    /**
     * Never drops below 0, so a release without a matching acquire leaves the count at 0.
     */
    public static void releaseWorldgenPlanning()
    {
        synchronized (LOCK)
        {
            if (worldgenPlanningInFlight > 0) worldgenPlanningInFlight--;
        }
    }

    /**
     * Counts a selection skipped while a catalog is warming and records it at the chunk centre;
     * logs on the first and every 64th skip.
     */
    public static void recordCatalogWarmupSkipped(ResourceKey<Level> dimension, String catalog, int chunkX, int chunkZ)
    {
        final long skipped;
        synchronized (LOCK)
        {
            catalogWarmupSkipped++;
            skipped = catalogWarmupSkipped;
            addRecent(new RecentPlacement("catalog:" + catalog, dimension,
                    new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8),
                    LegacyPlacementTransform.NONE.serializedName(),
                    "catalog-warmup-skip"));
        }
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC {} catalog selection near chunk {}, {}: selector catalog is warming ({} warmup skip(s) so far)",
                    catalog, chunkX, chunkZ, skipped);
        }
    }

    public static void recordChunkLoadHint(ResourceKey<Level> dimension, ChunkPos chunkPos)
    {
        if (dimension == null || chunkPos == null) return;
        // Converts to the string dimension id used as the hint key.
        recordChunkLoadHint(dimension.identifier().toString(), chunkPos.x(), chunkPos.z());
    }

    static void recordChunkLoadHintForTests(String dimensionId, int chunkX, int chunkZ)
    {
        recordChunkLoadHint(dimensionId, chunkX, chunkZ);
    }

    /**
     * Only a new hint can overflow the 512 cap, and then the oldest hint is evicted to make room.
     * Re-recording a known hint neither evicts nor moves it, but still counts as recorded. Blank
     * ids are ignored.
     */
    private static void recordChunkLoadHint(String dimensionId, int chunkX, int chunkZ)
    {
        if (dimensionId == null || dimensionId.isBlank()) return;
        synchronized (LOCK)
        {
            ChunkHint hint = new ChunkHint(dimensionId, chunkX, chunkZ);
            if (!TOUCHED_CHUNK_HINTS.containsKey(hint)
                    && TOUCHED_CHUNK_HINTS.size() >= MAX_TOUCHED_CHUNK_HINTS)
            {
                Iterator<ChunkHint> iterator = TOUCHED_CHUNK_HINTS.keySet().iterator();
                if (iterator.hasNext())
                {
                    iterator.next();
                    iterator.remove();
                    touchedChunkHintOverflow++;
                }
            }
            TOUCHED_CHUNK_HINTS.put(hint, hint);
            touchedChunkHintsRecorded++;
        }
    }

    static int effectivePlanningQueueCapacity(int configuredMaxPending)
    {
        // Clamped to 0..256; for example -5 gives 0 and 300 gives 256.
        return Math.max(0, Math.min(256, configuredMaxPending));
    }

    static boolean hasPlanningCapacity(int pendingTotal, int configuredMaxPending)
    {
        int capacity = effectivePlanningQueueCapacity(configuredMaxPending);
        // Zero capacity admits nothing.
        return capacity > 0 && pendingTotal < capacity;
    }

    static boolean worldgenAdmissionAllows(int pendingTotal, int configuredMaxPending, int readyBacklog, int activeBacklog)
    {
        return hasPlanningCapacity(pendingTotal, configuredMaxPending)
                && readyBacklogAllowsAdmission(readyBacklog, activeBacklog);
    }

    static boolean villageWorldgenAdmissionAllows(int pendingTotal, int configuredMaxPending)
    {
        return hasPlanningCapacity(pendingTotal, configuredMaxPending);
    }

    static boolean readyBacklogAllowsAdmission(int readyBacklog, int activeBacklog)
    {
        // Negative inputs count as 0; admission is open while ready plus active is at most 15.
        return Math.max(0, readyBacklog) + Math.max(0, activeBacklog) < 16;
    }

    static int effectiveDecorationQueueCapacity(int configuredMaxDecorations, int configuredMaxPending)
    {
        // Decorations may take at most half the global queue, and at least one slot when any
        // exists. Configured 50 and 256 give min(50, 128) = 50; configured 50 and 1 give min(50,
        // max(1, 0)) = 1.
        if (configuredMaxDecorations <= 0) return 0;
        int globalCapacity = effectivePlanningQueueCapacity(configuredMaxPending);
        if (globalCapacity <= 0) return 0;
        int monopolyGuard = Math.max(1, globalCapacity / 2);
        return Math.min(configuredMaxDecorations, monopolyGuard);
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations)
    {
        // Reads the global cap from config.
        return hasDecorationCapacity(pendingDecorations, maxPendingDecorations, RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations, int maxPendingTotal)
    {
        int capacity = effectiveDecorationQueueCapacity(maxPendingDecorations, maxPendingTotal);
        return capacity > 0 && pendingDecorations < capacity;
    }

    public static boolean shouldDeferWorldgenAdmissionUntilPlayerPresent(ServerLevel level)
    {
        // True only for a level with no players; a null level returns false.
        return level != null && level.players().isEmpty();
    }

    public static void recordDecorationRejected()
    {
        synchronized (LOCK)
        {
            decorationRejected++;
        }
    }

    public static void recordDecorationPressureSkipped()
    {
        synchronized (LOCK)
        {
            decorationPressureSkipped++;
        }
    }

    public static void recordDecorationPressureSkipped(int chunkX, int chunkZ)
    {
        final long skipped;
        final int pendingDecorations;
        final int pendingTotal;
        // Queue sizes are read in the same lock hold as the counter, so the log line matches that
        // moment.
        synchronized (LOCK)
        {
            decorationPressureSkipped++;
            skipped = decorationPressureSkipped;
            pendingDecorations = decorationPendingCountLocked();
            pendingTotal = PENDING.size();
        }
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC decoration selection near chunk {}, {}: deferred queue has {} decoration / {} total pending placement(s) ({} decoration pressure skip(s) so far)",
                    chunkX, chunkZ, pendingDecorations, pendingTotal, skipped);
        }
    }

    public static void recordPlanningPressureSkipped(int chunkX, int chunkZ)
    {
        final long skipped;
        final int pendingTotal;
        final int capacity;
        final int readyBacklog;
        final int activeBacklog;
        synchronized (LOCK)
        {
            planningPressureSkipped++;
            skipped = planningPressureSkipped;
            pendingTotal = PENDING.size();
            // planningQueueCapacity reads config only, so calling it under LOCK does not take the
            // lock again.
            capacity = planningQueueCapacity();
            readyBacklog = cachedReadyBacklog;
            activeBacklog = cachedActiveBacklog;
        }
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC worldgen selection near chunk {}, {}: deferred queue has {} / {} pending placement(s), readyBacklog={}, activePhased={} ({} global pressure skip(s) so far)",
                    chunkX, chunkZ, pendingTotal, capacity,
                    readyBacklog, activeBacklog, skipped);
        }
    }

    public static void recordVillagePlanningPressureSkipped(int chunkX, int chunkZ)
    {
        final long skipped;
        final int pendingTotal;
        final int capacity;
        synchronized (LOCK)
        {
            villagePlanningPressureSkipped++;
            skipped = villagePlanningPressureSkipped;
            pendingTotal = PENDING.size();
            capacity = planningQueueCapacity();
        }
        if (shouldLogPressureSkip(skipped))
        {
            RecurrentComplex.LOGGER.debug("Skipped legacy RC village planning near chunk {}, {}: deferred queue has {} / {} pending placement(s) ({} village pressure skip(s) so far)",
                    chunkX, chunkZ, pendingTotal, capacity, skipped);
        }
    }

    static boolean shouldLogPressureSkip(long skipped)
    {
        // Logs at 1, 64, 128 and so on; counts in between are silent.
        return skipped == 1L || skipped % LOG_THROTTLE_EVERY == 0L;
    }

    public static DecorationStats decorationStats()
    {
        // All values come from one lock hold, so they agree with each other.
        synchronized (LOCK)
        {
            return new DecorationStats(
                    decorationPendingCountLocked(),
                    PENDING.size(),
                    decorationQueueCapacity(),
                    decorationQueued,
                    decorationPlaced,
                    decorationRejected,
                    decorationPressureSkipped,
                    decorationSkipped,
                    decorationDropped,
                    decorationExpired,
                    decorationStaleSkipped
            );
        }
    }

    /**
     * Classifies every live entry by its known bounds: unknown, ready when all chunks are loaded,
     * or waiting. Active placements also count as active-loaded or active-waiting; an active entry
     * with unknown bounds counts as both unknown and active-waiting. Counters come from a separate
     * lock hold and store totals from walking every level.
     */
    public static QueueStats queueStats(MinecraftServer server)
    {
        // Iterates a copy so chunk checks run without holding LOCK.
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
        // Without a server, active ages are measured against the last heartbeat tick.
        long serverTick = server == null ? lastServerTickCount : server.getTickCount();

        for (PendingPlacement pending : snapshot) {
            byType.merge(displayGenerationType(pending.key()), 1, Integer::sum);
            oldestAge = Math.max(oldestAge, pending.ageTicks());

            boolean activePlacement = pending.activePlacement() != null;
            if (activePlacement) {
                active++;
            }
            ChunkBounds bounds = pending.knownChunkBounds();
            String state;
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

            // Complement tasks get a complement- prefix, for example complement-ready or
            // complement-active-waiting.
            if (!shouldWarnEmptyPlacement(pending.key())) {
                state = "complement-" + state;
            }

            // Only the first 8 entries in queue order are sampled.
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
        synchronized (LOCK) {
            planningPressure = planningPressureSkipped;
            decorationPressure = decorationPressureSkipped;
            plannedParkedCount = plannedParked;
            plannedSweepParkedCount = plannedSweepParked;
            plannedShutdownPersistedCount = plannedShutdownPersisted;
            plannedResumedCount = plannedResumed;
            plannedCapSkippedCount = plannedCapSkipped;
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
        // Gathered after the lock is released; each of these walks every level.
        PlannedStats plannedStats = plannedStats(server);
        ActiveStoredStats activeStats = activeStats(server);
        LedgerStats ledgerStats = ledgerStats(server);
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

    public static List<RecentPlacement> recentPlacements()
    {
        synchronized (LOCK) {
            // Returns a copy, newest first.
            return List.copyOf(RECENT);
        }
    }

    public static void recordSpacingSkipped(ResourceKey<Level> dimension, String structureId, BlockPos origin, LegacyPlacementTransform transform, String category)
    {
        // Counts a placement refused by spacing, in total and per normalized category, and
        // forwards the skip to the per-structure stats while still holding LOCK.
        String normalizedCategory = LegacyWorldgenSpacing.normalizeCategory(category);
        synchronized (LOCK) {
            spacingSkipped++;
            spacingSkippedByCategory.merge(normalizedCategory, 1L, Long::sum);
            addRecent(new RecentPlacement(
                    structureId,
                    dimension,
                    origin,
                    transform == null ? "none" : transform.serializedName(),
                    "spacing-skip"
            ));
            RCNaturalStructureStats.recordSpacingSkipped(structureId, normalizedCategory);
        }
    }

    private static PlannedStats plannedStats(MinecraftServer server)
    {
        // Levels without a store are skipped. Each store is asked only for the samples still
        // missing from 8, so 5 from the first level leaves 3 for the next.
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

    private static ActiveStoredStats activeStats(MinecraftServer server)
    {
        // Same pass as plannedStats over the stores of saved active placements.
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

    private static LedgerStats ledgerStats(MinecraftServer server)
    {
        // Same pass over each level's generation ledger.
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

    private static long activeResumeCapSkippedCount() {
        synchronized (LOCK) {
            return activeResumeCapSkipped;
        }
    }

    private static long activeResumeFailedCount() {
        synchronized (LOCK) {
            return activeResumeFailed;
        }
    }

    /**
     * Resets every queue, buffer, counter and cursor, then the spacing state. A watchdog thread
     * that was already started keeps running, and watchedServer is left as it is.
     */
    static void clearForTests() {
        synchronized (LOCK) {
            PENDING.clear();
            LEDGER_ADMISSIONS.clear();
            RECENT.clear();
            decorationQueued = 0L;
            decorationPlaced = 0L;
            decorationRejected = 0L;
            decorationPressureSkipped = 0L;
            decorationSkipped = 0L;
            decorationDropped = 0L;
            decorationExpired = 0L;
            planningPressureSkipped = 0L;
            villagePlanningPressureSkipped = 0L;
            plannedParked = 0L;
            plannedSweepParked = 0L;
            plannedShutdownPersisted = 0L;
            plannedResumed = 0L;
            plannedCapSkipped = 0L;
            plannedCapSkippedByType.clear();
            plannedPriorityEvictedByType.clear();
            plannedPruned = 0L;
            activePlanned = 0L;
            activeResumed = 0L;
            activeResumeCapSkipped = 0L;
            activeResumeFailed = 0L;
            ledgerPlanned = 0L;
            ledgerComplementQueued = 0L;
            ledgerComplementPlaced = 0L;
            ledgerCompleted = 0L;
            ledgerCapSkipped = 0L;
            ledgerAdmissionRequested = 0L;
            ledgerAdmissionSkipped = 0L;
            spacingSkipped = 0L;
            spacingSkippedByCategory.clear();
            lastLedgerAdmissionDrainCount = 0;
            lastLedgerComplementScanChunks = 0;
            decorationStaleSkipped = 0L;
            activeWaitingEvents = 0L;
            activeFastLaneTicks = 0L;
            activeFastLaneBlockOperations = 0L;
            activeFastLaneCompletions = 0L;
            complementFastLaneTicks = 0L;
            complementFastLaneBlockOperations = 0L;
            complementFastLaneCompletions = 0L;
            unknownBoundsHydrated = 0L;
            unknownBoundsParked = 0L;
            unknownBoundsSkipped = 0L;
            worldgenPlanningInFlight = 0;
            planningInflightSkipped = 0L;
            catalogWarmupSkipped = 0L;
            TOUCHED_CHUNK_HINTS.clear();
            touchedChunkHintsRecorded = 0L;
            touchedChunkHintsDrained = 0L;
            touchedChunkHintOverflow = 0L;
            DEFERRED_REPORT_WARNING_COUNTS.clear();
            watchdogLastStallEpochMillis = 0L;
            watchdogLastSuppressedEpochMillis = 0L;
            watchdogLastPauseSuppressedEpochMillis = 0L;
            watchdogDumps = 0L;
            watchdogSuppressed = 0L;
            watchdogPauseSuppressed = 0L;
            activeDecorationStaleSkipped = 0L;
            activeDecorationSweepInspections = 0L;
            activeDecorationSweepSkipped = 0L;
            activeDecorationStopSkipped = 0L;
            activeStoredDecorationStaleSkipped = 0L;
            activeLongWaitWarnings = 0L;
            lastWatchdogDumpNanos = 0L;
            lastScriptChildPlacementTick = Long.MIN_VALUE;
            lastStaleParkSweepOrder = Long.MIN_VALUE;
            lastActiveWaitSweepOrder = Long.MIN_VALUE;
            nextEnqueueOrder = 0L;
            cachedReadyBacklog = 0;
            cachedActiveBacklog = 0;
        }
        LegacyWorldgenSpacing.clearForTests();
    }

    static void recordSuppressedWatchdogStallForTests() {
        recordSuppressedWatchdogStall();
    }

    static void recordEmittedWatchdogStallForTests() {
        recordEmittedWatchdogStall();
    }

    static void recordPauseSuppressedWatchdogStallForTests() {
        recordPauseSuppressedWatchdogStall();
    }

    static void recordActiveDecorationStaleSkipForTests() {
        synchronized (LOCK) {
            activeDecorationStaleSkipped++;
        }
    }

    static void recordActiveDecorationSweepForTests(int inspected, int skipped, int stopSkipped) {
        synchronized (LOCK) {
            activeDecorationSweepInspections += Math.max(0, inspected);
            activeDecorationSweepSkipped += Math.max(0, skipped);
            activeDecorationStopSkipped += Math.max(0, stopSkipped);
        }
    }

    /**
     * Inserts directly with a chosen age and bounds, bypassing capacity checks, trimming and
     * counters.
     */
    static boolean enqueueKnownBoundsForTests(Key key, int estimatedBlocks, int ageTicks, ChunkBounds chunkBounds) {
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return false;
            }
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            pending.ageTicks = Math.max(0, ageTicks);
            pending.cacheChunkBounds(chunkBounds);
            PENDING.put(key, pending);
            return true;
        }
    }

    static boolean enqueueForTests(Key key, int estimatedBlocks) {
        return enqueue(key, estimatedBlocks);
    }

    static boolean enqueueOrParkForTests(Key key, int estimatedBlocks, ChunkBounds chunkBounds,
                                         LegacyPlannedWorldgenPlacements store, int cap) {
        return enqueueOrPark(key, estimatedBlocks, chunkBounds, store, cap, "test-admission-pressure");
    }

    static boolean requestNaturalLedgerForTests(
        LegacyGenerationLedger fallbackLedger,
        int fallbackLedgerCap,
        ResourceKey<Level> dimension,
        String structureId,
        BlockPos origin,
        LegacyPlacementTransform transform,
        int estimatedBlocks,
        ChunkBounds chunkBounds
    ) {
        return requestNaturalLedger(null, fallbackLedger, fallbackLedgerCap, dimension, structureId, origin, transform,
            estimatedBlocks, chunkBounds);
    }

    /**
     * Parks every non-active entry with known bounds aged 200 or more, treating chunks as unloaded
     * and without the real sweep's per-tick limits. Entries whose park returned SKIPPED are
     * removed as well.
     */
    static int sweepStalePendingPlacementsForTests(LegacyPlannedWorldgenPlacements store, int cap) {
        int parked = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            ChunkBounds bounds = pending.knownChunkBounds();
            if (!shouldSweepParkPendingPlacement(pending.activePlacement() != null, bounds, pending.ageTicks(), false)) {
                continue;
            }
            ProcessResult result = parkPendingInStore(pending, bounds, store, cap, "test-sweep",
                PlannedParkSource.SWEEP);
            if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                removePending(pending.key());
                recordProcessedDecoration(pending.key(), result);
                parked++;
            }
        }
        return parked;
    }

    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(origin, blockCollection, LegacyPlacementTransform.NONE);
    }

    static ChunkBounds chunkBounds(BlockPos origin, LegacyBlockCollection blockCollection,
                                   LegacyPlacementTransform transform) {
        // Axis-aligned bounds from origin over the transformed width and length, ignoring frames.
        // floorDiv keeps negative coordinates in the right chunk: origin x -1 with width 3 spans
        // blocks -1..1, which is chunks -1..0.
        int minChunkX = Math.floorDiv(origin.getX(), 16);
        int minChunkZ = Math.floorDiv(origin.getZ(), 16);
        int maxChunkX = Math.floorDiv(origin.getX() + transform.outputWidth(blockCollection.width(), blockCollection.length()) - 1, 16);
        int maxChunkZ = Math.floorDiv(origin.getZ() + transform.outputLength(blockCollection.width(), blockCollection.length()) - 1, 16);
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    private static void heartbeat(MinecraftServer server) {
        // Volatile writes, so the watchdog thread sees each new heartbeat.
        watchedServer = server;
        lastServerTickNanos = System.nanoTime();
        lastServerTickCount = server == null ? 0L : server.getTickCount();
    }

    private static void ensureWatchdogStarted() {
        // Double-checked start: the volatile read avoids the lock after the first start, and the
        // lock lets only one caller win. The thread is a daemon, so it never keeps the process
        // alive.
        if (watchdogStarted) {
            return;
        }
        synchronized (LOCK) {
            if (watchdogStarted) {
                return;
            }
            watchdogStarted = true;
        }
        Thread thread = new Thread(LegacyDeferredWorldgenPlacements::runWatchdog, "RC Freeze Watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Polls once a second for the life of the process. It acts only with diagnostics on, a watched
     * server and a heartbeat older than the threshold. The dump time is stamped before the pause
     * and idle checks, so a suppressed stall also waits out the three-threshold backoff.
     */
    private static void runWatchdog() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the thread.
                Thread.currentThread().interrupt();
                return;
            }
            MinecraftServer server = watchedServer;
            if (server == null || !RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()) {
                continue;
            }

            long now = System.nanoTime();
            long thresholdMs = RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs();
            if (!shouldEmitFreezeDiagnostic(now, lastServerTickNanos, lastWatchdogDumpNanos, thresholdMs)) {
                continue;
            }

            // Stats are gathered first because the idle check needs the ready and active-loaded
            // counts.
            QueueStats stats = queueStats(server);
            WatchdogThreads threads = captureRelevantThreadStacks();
            lastWatchdogDumpNanos = now;
            // A paused singleplayer server whose threads are waiting is not reported as a freeze.
            if (shouldSuppressPausedWatchdog(isPausedIntegratedServer(server), threads)) {
                recordPauseSuppressedWatchdogStall();
                continue;
            }
            // Idle means nothing ready, no active placement with loaded chunks, a server thread
            // waiting for its next tick, and every worker thread waiting.
            if (shouldSuppressIdleWatchdog(stats.ready(), stats.activeLoaded(), threads)) {
                recordSuppressedWatchdogStall();
                continue;
            }
            recordEmittedWatchdogStall();
            logFreezeDiagnostic(server, stats, threads, now - lastServerTickNanos);
        }
    }

    static boolean shouldEmitFreezeDiagnostic(long nowNanos, long lastTickNanos, long lastDumpNanos, long thresholdMillis) {
        // Needs a recorded heartbeat and a positive threshold, a heartbeat at least one threshold
        // old, and no dump within three thresholds. With 5000 ms, a stall seen 10 s after the last
        // dump is held back and one 16 s after emits.
        if (lastTickNanos <= 0L || thresholdMillis <= 0L) {
            return false;
        }
        long thresholdNanos = thresholdMillis * 1_000_000L;
        if (nowNanos - lastTickNanos < thresholdNanos) {
            return false;
        }
        return lastDumpNanos <= 0L || nowNanos - lastDumpNanos >= thresholdNanos * 3L;
    }

    static boolean shouldSuppressIdleWatchdog(int ready, int activeLoaded, WatchdogThreads threads) {
        // Every condition must hold; a missing server thread is never idle, so it never
        // suppresses.
        return ready <= 0
            && activeLoaded <= 0
            && isServerThreadIdleWait(threads.serverThread())
            && workerThreadsIdle(threads.workerThreads());
    }

    static boolean shouldSuppressPausedWatchdog(boolean integratedServerPaused, WatchdogThreads threads) {
        // The paused flag plus the same idle-thread checks as the idle rule, without looking at
        // queue counts.
        return integratedServerPaused
            && isServerThreadIdleWait(threads.serverThread())
            && workerThreadsIdle(threads.workerThreads());
    }

    static boolean isPausedIntegratedServerForTests(Object server, String className) {
        return isPausedIntegratedServer(server, className);
    }

    private static boolean isPausedIntegratedServer(Object server) {
        return server != null && isPausedIntegratedServer(server, server.getClass().getName());
    }

    private static boolean isPausedIntegratedServer(Object server, String className) {
        // Applies only when the runtime class name matches the singleplayer server class exactly.
        if (server == null || !"net.minecraft.client.server.IntegratedServer".equals(className)) {
            return false;
        }
        // Tries three field names in turn and reads the first boolean one; a field of another type
        // is passed over, a missing field moves to the next, any other reflective or runtime
        // failure returns false, and finding none returns false.
        for (String fieldName : List.of("paused", "f_120016_", "q")) {
            try {
                Field field = server.getClass().getDeclaredField(fieldName);
                if (field.getType() == boolean.class || field.getType() == Boolean.class) {
                    field.setAccessible(true);
                    return field.getBoolean(server);
                }
            } catch (NoSuchFieldException ignored) {
                // Try the next known singleplayer field name.
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Idle if any frame is the tick-wait method, or if a park or yield frame appears together with
     * both of the other two named frames. A null thread is not idle.
     */
    static boolean isServerThreadIdleWait(WatchdogThread thread) {
        if (thread == null) {
            return false;
        }
        List<String> frames = thread.frames();
        if (frames.stream().anyMatch(frame -> frame.contains("net.minecraft.server.MinecraftServer.waitUntilNextTick"))) {
            return true;
        }
        boolean parked = frames.stream().anyMatch(frame -> frame.contains("java.util.concurrent.locks.LockSupport.parkNanos")
            || frame.contains("java.util.concurrent.locks.LockSupport.parkUntil")
            || frame.contains("java.lang.Thread.yield"));
        boolean blockableIdle = frames.stream().anyMatch(frame -> frame.contains("net.minecraft.util.thread.BlockableEventLoop.m_5667_"));
        boolean serverIdleLoop = frames.stream().anyMatch(frame -> frame.contains("net.minecraft.server.MinecraftServer.m_130012_"));
        return parked && blockableIdle && serverIdleLoop;
    }

    static boolean workerThreadsIdle(List<WatchdogThread> threads) {
        // Only Worker-Main- threads are checked, and each must be WAITING or TIMED_WAITING; an
        // empty list counts as idle.
        for (WatchdogThread thread : threads) {
            if (thread.name().startsWith("Worker-Main-")
                && thread.state() != Thread.State.WAITING
                && thread.state() != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    private static void recordSuppressedWatchdogStall() {
        synchronized (LOCK) {
            // Wall-clock stamps are for display; the backoff uses the nanoTime fields.
            watchdogLastSuppressedEpochMillis = System.currentTimeMillis();
            watchdogSuppressed++;
        }
    }

    private static void recordPauseSuppressedWatchdogStall() {
        synchronized (LOCK) {
            watchdogLastPauseSuppressedEpochMillis = System.currentTimeMillis();
            watchdogPauseSuppressed++;
        }
    }

    private static void recordEmittedWatchdogStall() {
        synchronized (LOCK) {
            watchdogLastStallEpochMillis = System.currentTimeMillis();
            watchdogDumps++;
        }
    }

    private static void logFreezeDiagnostic(MinecraftServer server, QueueStats stats, WatchdogThreads threads, long stalledNanos) {
        // Logs the stall length, queue and planning figures, then the recent-event ring newest
        // first, then each captured thread's stack as its own error entry.
        RecurrentComplex.LOGGER.error(
            "Legacy RC freeze watchdog: server tick heartbeat stalled for {} ms at tick {}. "
                + "Pending {}/{} ready={} waiting={} unknown={} activeLoaded={} activeWaiting={}; planned {}/{}; planningInFlight={}/{} tokenSkips={} catalogWarmupSkips={} touchedHints={} overflow={}",
            stalledNanos / 1_000_000L,
            lastServerTickCount,
            stats.pendingTotal(),
            stats.maxPendingTotal(),
            stats.ready(),
            stats.waiting(),
            stats.unknown(),
            stats.activeLoaded(),
            stats.activeWaiting(),
            stats.plannedTotal(),
            stats.maxPlannedTotal(),
            stats.planningInFlight(),
            stats.maxPlanningInFlight(),
            stats.planningInflightSkipped(),
            stats.catalogWarmupSkipped(),
            stats.touchedChunkHintBacklog(),
            stats.touchedChunkHintOverflow());
        List<RecentPlacement> recent = recentPlacements();
        if (!recent.isEmpty()) {
            RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog recent events: {}", recent.stream()
                .map(entry -> entry.status()
                    + ":" + entry.structureId()
                    + "@" + (entry.dimension() == null ? "<unknown>" : entry.dimension().identifier())
                    + ":" + entry.origin().toShortString())
                .toList());
        }
        logRelevantThreadStacks(threads);
    }

    private static WatchdogThreads captureRelevantThreadStacks() {
        // Snapshots every live thread's stack, keeps the server and worker threads, sorts by name
        // and keeps 24. Server thread sorts before Worker-Main- names, so it survives the limit
        // when present.
        List<WatchdogThread> threads = Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> {
                    String name = entry.getKey().getName();
                    return "Server thread".equals(name) || name.startsWith("Worker-Main-");
                })
                .sorted(Map.Entry.comparingByKey((left, right) -> left.getName().compareTo(right.getName())))
                .limit(24)
                .map(entry -> new WatchdogThread(entry.getKey().getName(), entry.getKey().getState(), stackFrames(entry.getValue())))
                .toList();
        WatchdogThread serverThread = threads.stream()
                .filter(thread -> "Server thread".equals(thread.name()))
                .findFirst()
                .orElse(null);
        return new WatchdogThreads(serverThread, threads);
    }

    private static List<String> stackFrames(StackTraceElement[] stack) {
        // Keeps the top 32 frames and adds a remainder marker, so a 40-frame stack gives 32 lines
        // plus ... 8 more.
        int frames = Math.min(32, stack.length);
        List<String> result = new ArrayList<>(frames + 1);
        for (int i = 0; i < frames; i++) {
            result.add(stack[i].toString());
        }
        if (stack.length > frames) {
            result.add("... " + (stack.length - frames) + " more");
        }
        return result;
    }

    private static void logRelevantThreadStacks(WatchdogThreads threads) {
        threads.workerAndServerThreads().forEach(thread -> {
            StringBuilder builder = new StringBuilder(thread.name())
                    .append(" state=").append(thread.state());
            thread.frames().forEach(frame -> builder.append("\n    at ").append(frame));
            RecurrentComplex.LOGGER.error("Legacy RC freeze watchdog thread:\n{}", builder);
        });
    }

    private static void process(MinecraftServer server) {
        // The maintenance passes run first and feed each other: bounds are computed before the
        // stale sweep parks by bounds, and the backlog snapshot is refreshed after each resume
        // step so later admission checks see the new entries. Resumes are limited to 4 active and
        // 4 planned, ledger drains to the configured limit and complements to 4.
        agePendingPlacements(server.getTickCount());
        hydrateUnknownBoundsPlacements(server);
        sweepStalePendingPlacements(server);
        sweepStaleActiveDecorations(server);
        pruneEphemeralPlannedPlacements(server);
        pruneStaleStoredActiveDecorations(server);
        drainTouchedChunkHints(server);
        updateAdmissionBacklogSnapshot(server);
        resumeActivePlacements(server, null, null, 4);
        updateAdmissionBacklogSnapshot(server);
        resumePlannedPlacements(server, null, null, 4, true);
        drainLedgerAdmissions(server);
        enqueueLedgerComplements(server, null, null, 4);
        updateAdmissionBacklogSnapshot(server);

        long tick = server.getTickCount();
        long started = System.nanoTime();
        int placementWork = 0;
        // Sorted by scheduling stage, interactive priority, player distance, size and age; see
        // compareScheduling.
        for (PendingPlacement pending : pendingProcessingSnapshot(server)) {
            // Script children wait 3 ticks after the last child work unless they are active,
            // non-decoration fast-lane work with loaded chunks.
            if (pending.key().scriptChild()
                    && !canProcessScriptChildAtTick(tick, lastScriptChildPlacementTick)
                    && !canBypassScriptChildInterval(server, pending)) {
                continue;
            }

            // Decorations cost 1 to 4 units by estimated size; every other type costs 4.
            int workCost = placementWorkCost(pending.key().generationType(), pending.estimatedBlocks());
            // Always admit at least one placement per tick, then stop once the budget would be exceeded.
            if (placementWork > 0 && placementWork + workCost > 4) {
                // For example, a 1-unit decoration runs first; a following 4-unit natural entry
                // would reach 5, so the loop stops. A 4-unit entry at the head always runs.
                break;
            }

            ProcessResult result = tryProcess(server, pending);
            if (result == ProcessResult.WAITING) {
                // Only entries not yet phasing expire, once older than 6000 ticks; active ones are
                // left to the stale-decoration rules.
                if (pending.activePlacement() == null && pending.ageTicks() > 6_000) {
                    expire(pending);
                }
                // Even one waiting check makes the budget nonzero, so a later 4-unit entry no
                // longer fits this tick, and at most four waiting checks run per tick.
                placementWork += waitingCheckWorkCost();
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }
            // Phased progress costs the full work cost and keeps the entry queued for the next
            // tick.
            if (result == ProcessResult.IN_PROGRESS) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            // Every other result ends the entry: placed, parked into the store, or skipped.
            removePending(pending.key());
            recordProcessedDecoration(pending.key(), result);
            if (consumesPlacementWork(result)) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
            }
            if (exhaustedTickBudget(placementWork, started)) {
                break;
            }
        }
        // Final refresh so admissions from other threads during the next tick see this tick's
        // outcome.
        updateAdmissionBacklogSnapshot(server);
    }

    private static void updateAdmissionBacklogSnapshot(MinecraftServer server) {
        // Counts entries whose known bounds are all loaded, split into active and not yet active,
        // and publishes both under LOCK; entries with unknown or unloaded bounds do not hold back
        // admission.
        int ready = 0;
        int active = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            boolean activePlacement = pending.activePlacement() != null;
            ChunkBounds bounds = pending.knownChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (activePlacement && loaded) {
                active++;
            }
            if (!activePlacement && loaded) {
                ready++;
            }
        }
        synchronized (LOCK) {
            cachedReadyBacklog = ready;
            cachedActiveBacklog = active;
        }
    }

    static boolean canProcessScriptChildAtTick(long currentTick, long lastProcessedTick) {
        // Unset means no child has run yet; otherwise 3 ticks must pass, so a last tick of 100
        // allows 103.
        return lastProcessedTick == Long.MIN_VALUE || currentTick - lastProcessedTick >= 3L;
    }

    static boolean canBypassScriptChildIntervalForTests(Key key, boolean activePlacement, boolean chunksLoaded,
                                                        boolean fastLaneEnabled) {
        return canBypassScriptChildInterval(key, activePlacement, chunksLoaded, fastLaneEnabled);
    }

    private static boolean canBypassScriptChildInterval(MinecraftServer server, PendingPlacement pending) {
        ChunkBounds bounds = pending.knownChunkBounds();
        boolean chunksLoaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
        return canBypassScriptChildInterval(pending.key(), pending.activePlacement() != null, chunksLoaded,
                RCConfig.legacyWorldgenActiveFastLaneEnabled());
    }

    private static boolean canBypassScriptChildInterval(Key key, boolean activePlacement, boolean chunksLoaded,
                                                        boolean fastLaneEnabled) {
        // Only script children that qualify for the active fast lane skip the interval.
        return key != null
                && key.scriptChild()
                && activeFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled);
    }

    static boolean consumesPlacementWork(ProcessResult result) {
        // Any result but WAITING charges the entry's full work cost.
        return result != ProcessResult.WAITING;
    }

    static boolean shouldWarnEmptyPlacementForTests(Key key) {
        return shouldWarnEmptyPlacement(key);
    }

    private static boolean shouldWarnEmptyPlacement(Key key) {
        // False only for complement tasks; queueStats uses it to prefix complement states.
        return key == null || !key.complementTask();
    }

    static int waitingCheckWorkCost() {
        // Each waiting check costs one unit, a quarter of the tick budget.
        return 1;
    }

    static int placementWorkCost(String generationType) {
        return placementWorkCost(generationType, 0);
    }

    static int placementWorkCost(String generationType, int estimatedBlocks) {
        // Decoration cost grows with estimated size; other types cost 4.
        return LegacyGenerationTypes.isDecoration(generationType)
                ? decorationPlacementWorkCost(estimatedBlocks) : 4;
    }

    static boolean activeFastLaneEligibleForTests(Key key, boolean activePlacement, boolean chunksLoaded,
                                                  boolean fastLaneEnabled) {
        return activeFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled);
    }

    static int activePlacementMaxBlockOperationsForTests(Key key, boolean activePlacement, boolean chunksLoaded,
                                                         boolean fastLaneEnabled, int configuredMax) {
        return activePlacementMaxBlockOperations(key, activePlacement, chunksLoaded, fastLaneEnabled, configuredMax);
    }

    static boolean complementFastLaneEligibleForTests(Key key, boolean activePlacement, boolean chunksLoaded,
                                                     boolean fastLaneEnabled) {
        return complementFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled);
    }

    static int complementPlacementMaxBlockOperationsForTests(Key key, boolean activePlacement, boolean chunksLoaded,
                                                            boolean fastLaneEnabled, int configuredMax) {
        return complementPlacementMaxBlockOperations(key, activePlacement, chunksLoaded, fastLaneEnabled, configuredMax);
    }

    static void recordPhasedFastLaneForTests(Key key, boolean complete, int workDone) {
        int safeWorkDone = Math.max(0, workDone);
        recordPhasedFastLane(key, new ActivePlacementStep(
                new PhasedLegacyStructurePlacement.StepResult(complete, safeWorkDone, 1, false),
                true,
                safeWorkDone));
    }

    private static boolean activeFastLaneEligible(Key key, boolean activePlacement, boolean chunksLoaded) {
        return activeFastLaneEligible(key, activePlacement, chunksLoaded,
                RCConfig.legacyWorldgenActiveFastLaneEnabled());
    }

    private static boolean activeFastLaneEligible(Key key, boolean activePlacement, boolean chunksLoaded,
                                                  boolean fastLaneEnabled) {
        // The fast lane is for started placements that are neither decorations nor complement
        // tasks and whose chunks are loaded, when enabled in config.
        return fastLaneEnabled
                && activePlacement
                && chunksLoaded
                && key != null
                && !key.decoration()
                && !key.complementTask();
    }

    private static int activePlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded) {
        return activePlacementMaxBlockOperations(key, activePlacement, chunksLoaded,
                RCConfig.legacyWorldgenActiveFastLaneEnabled(),
                RCConfig.legacyWorldgenActiveFastLaneMaxBlockOperationsPerTick());
    }

    private static int activePlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded,
                                                         boolean fastLaneEnabled, int configuredMax) {
        // Outside the fast lane a step is limited to 128 operations; inside it the configured
        // limit applies, but never less than 128, so 1000 stays 1000 and 50 becomes 128.
        if (!activeFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled)) {
            return 128;
        }
        return Math.max(128, configuredMax);
    }

    private static boolean complementFastLaneEligible(Key key, boolean activePlacement, boolean chunksLoaded) {
        return complementFastLaneEligible(key, activePlacement, chunksLoaded,
                RCConfig.legacyWorldgenChunkComplementFastLaneEnabled());
    }

    private static boolean complementFastLaneEligible(Key key, boolean activePlacement, boolean chunksLoaded,
                                                      boolean fastLaneEnabled) {
        // Mirrors the active fast lane, but only for complement tasks that are not decorations.
        return fastLaneEnabled
                && activePlacement
                && chunksLoaded
                && key != null
                && key.complementTask()
                && !key.decoration();
    }

    private static int complementPlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded) {
        return complementPlacementMaxBlockOperations(key, activePlacement, chunksLoaded,
                RCConfig.legacyWorldgenChunkComplementFastLaneEnabled(),
                RCConfig.legacyWorldgenChunkComplementFastLaneMaxBlockOperationsPerTick());
    }

    private static int complementPlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded,
                                                            boolean fastLaneEnabled, int configuredMax) {
        // Same rule as activePlacementMaxBlockOperations, using the complement fast-lane settings.
        if (!complementFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled)) {
            return 128;
        }
        return Math.max(128, configuredMax);
    }

    /**
     * Parks a placement with known chunk bounds once its chunks have stayed unloaded for at least 200 ticks.
     */
    static boolean shouldParkAfterPassiveWait(int ageTicks, ChunkBounds chunkBounds, boolean chunksLoaded) {
        // For example, age 199 keeps waiting and 200 parks; unknown bounds never park here.
        return chunkBounds != null
                && !chunksLoaded
                && ageTicks >= 200;
    }

    static boolean shouldSweepParkPendingPlacement(boolean activePlacement, ChunkBounds chunkBounds, int ageTicks,
                                                   boolean chunksLoaded) {
        // Started placements are excluded; parkPending would return WAITING for them anyway.
        return !activePlacement && LegacyDeferredWorldgenPlacements.shouldParkAfterPassiveWait(ageTicks, chunkBounds, chunksLoaded);
    }

    static boolean shouldHydrateUnknownBoundsPlacement(boolean activePlacement, ChunkBounds chunkBounds) {
        // Only entries not yet started and without bounds need their bounds computed.
        return !activePlacement && chunkBounds == null;
    }

    private static int decorationPlacementWorkCost(int estimatedBlocks) {
        // An unknown or zero size costs the minimum 1.
        if (estimatedBlocks <= 0) {
            return 1;
        }
        // One work unit per started block of 512 estimated blocks, capped at 4.
        int sizeCost = (estimatedBlocks + 512 - 1)
                / 512;
        // For example, 1 block costs 1, 513 blocks cost 2, and 5000 blocks cost min(4, 10) = 4.
        return Math.max(1, Math.min(4, sizeCost));
    }

    private static ProcessResult tryProcess(MinecraftServer server, PendingPlacement pending)
    {
        // Handles a root or child that has not started: load, build-height check, chunk wait,
        // ensureBlocks for roots, then either a phased start with its first step or a one-shot
        // placement when no write would stall on a neighbour chunk. Load failures and runtime
        // errors log and return SKIPPED, so the entry leaves the queue.
        if (pending.key().dimension() == null)
            return ProcessResult.SKIPPED;

        ServerLevel level = server.getLevel(pending.key().dimension());
        if (level == null)
            return ProcessResult.SKIPPED;

        // Complement tasks and placements already phasing have their own handlers.
        if (pending.key().complementTask())
            return tryProcessComplement(level, pending);

        if (pending.activePlacement() != null)
            return processActivePlacement(level, pending);

        LegacyConversionReport report = new LegacyConversionReport();

        try
        {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);

            if (structure == null)
            {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen configured unknown structure '{}'",
                        pending.key().structureId());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "missing"));
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            // frameTarget maps through the key's nested frames; writeTarget adds the key's own
            // transform on top.
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());

            // Checked before chunk loading, so out-of-range placements are dropped at once rather
            // than waiting.
            if (!LegacyWorldgenPlacement.withinBuildHeight(level.getMinY(), level.getMinY() + level.getHeight(), pending.key().origin(), blockCollection))
            {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}' at {}: outside build height",
                        structure.id(),
                        pending.key().origin().toShortString());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "height-skip"));
                return ProcessResult.SKIPPED;
            }

            // Bounds come from mapping footprint corners through both targets and are cached so
            // sweeps and scheduling can use them later.
            ChunkBounds chunkBounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            pending.cacheChunkBounds(chunkBounds);
            if (!chunksLoaded(level, chunkBounds))
            {
                // Chunks not loaded yet: keep waiting for a while, then park the task instead of holding it here.
                if (!shouldParkAfterPassiveWait(pending.ageTicks(), chunkBounds, false))
                    return ProcessResult.WAITING;
                return parkPending(server, pending, chunkBounds, "passive-wait", PlannedParkSource.PASSIVE);
            }

            // Only roots at depth 0 are checked against ensureBlocks rules.
            if (pending.key().scriptDepth() == 0)
            {
                LegacyEnsureBlocksTransformer.Result ensureBlocks = LegacyEnsureBlocksTransformer.parse(
                        structure,
                        pending.key().generationType()
                ).evaluate(
                        blockCollection,
                        pending.key().origin(),
                        writeTarget::getBlockState
                );

                // Unsupported rules are warned about but do not block the placement.
                if (!ensureBlocks.fullySupported())
                {
                    RecurrentComplex.LOGGER.warn("Legacy RC worldgen structure '{}' has {} unsupported ensureBlocks rule(s); evaluated supported subset",
                            structure.id(),
                            ensureBlocks.unsupportedRules());
                }

                if (!ensureBlocks.passes())
                {
                    if (shouldLogPlacementDetails(pending.key()))
                    {
                        RecurrentComplex.LOGGER.debug("Skipped deferred legacy RC worldgen structure '{}' at {}: {} found {}",
                                structure.id(),
                                pending.key().origin().toShortString(),
                                ensureBlocks.reason(),
                                ensureBlocks.failedBlock());
                    }

                    addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "ensure-skip"));
                    return ProcessResult.SKIPPED;
                }
            }

            LegacyPlacementSettings placementSettings = LegacyPlacementSettings.compatibility()
                    .withTransform(pending.key().transform())
                    .withGenerationType(pending.key().generationType());

            // A phased root's script children are planned only after its last step completes.
            boolean activeScriptExpansion = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() != 0;
            // Large, ruined, air-cleaned or terrain-blended structures go through phased
            // placement.
            if (shouldUsePhasedPlacement(structure, blockCollection, pending.key().generationType()))
            {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        frameTarget,
                        pending.key().origin(),
                        placementSettings,
                        report
                );
                // The bounds become the active bounds, so later ticks wait on the same chunks.
                pending.startActivePlacement(activePlacement, report, chunkBounds, activeScriptExpansion, server.getTickCount());

                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "phasing"));
                // The first step is taken in the same tick.
                return processActivePlacement(level, pending);
            }

            // A one-shot placement only proceeds when no block write would stall on an unloaded
            // neighbour chunk; otherwise the entry waits and is retried.
            if (!placementPlanReadyForBulkWrite(
                    structure,
                    blockCollection,
                    frameTarget,
                    pending.key().origin(),
                    placementSettings
            ))
            {
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "neighbor-wait"));
                return ProcessResult.WAITING;
            }

            // Roots use a seed derived from the target, id and origin; children reuse the seed
            // their parent planned for them.
            long seed = pending.key().scriptDepth() == 0
                    ? LegacyScriptedStructurePlacer.stablePlacementSeed(frameTarget, structure.id(), pending.key().origin())
                    : pending.key().scriptSeed();
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure, frameTarget, pending.key().origin(), placementSettings, report, seed, pending.key().scriptDepth(), pending.key().variables());
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            // Children are queued or parked right away; a root that placed no blocks still counts
            // as placed if it produced children.
            int childPlacements = enqueueChildren(level, pending.key(), blockCollection, expansion.children());

            if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && childPlacements == 0)
            {
                RecurrentComplex.LOGGER.warn("Deferred legacy RC worldgen structure '{}' at {} placed no blocks",
                        structure.id(),
                        pending.key().origin().toShortString());
                addRecent(new RecentPlacement(structure.id(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "empty"));
                return ProcessResult.SKIPPED;
            }

            if (shouldLogPlacementDetails(pending.key()))
            {
                RecurrentComplex.LOGGER.info("Completed deferred legacy RC worldgen structure '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                        structure.id(),
                        pending.key().origin().toShortString(),
                        pending.key().transform().serializedName(),
                        result.blocksPlaced(),
                        result.airBlocksPlaced(),
                        result.missingBlocksReplaced(),
                        result.ruinedBlocksSkipped(),
                        result.ruinsFallenBlocks(),
                        result.ruinsErodedBlocks(),
                        result.ruinsAttachmentsRemoved(),
                        childPlacements,
                        report.entries().size());
            }

            logReportEntries(pending.key(), report);
            addRecent(new RecentPlacement(structure.id(), pending.key().dimension(),
                    worldOrigin(level, pending.key(), pending.key().origin(), blockCollection.width(), blockCollection.length(), pending.key().transform()),
                    worldTransform(pending.key(), pending.key().transform()).serializedName(), "placed"));
            recordNaturalPlaced(pending.key());
            // Adds the structure to the footprint index only when something besides air was
            // placed.
            recordStructureFootprint(level, pending.key(), structure, blockCollection, result);
            return ProcessResult.PLACED;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed deferred legacy RC worldgen structure '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "load-failed"));
            return ProcessResult.SKIPPED;
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected deferred legacy RC worldgen failure for '{}'", pending.key().structureId(), e);
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "failed"));
            return ProcessResult.SKIPPED;
        }
    }

    /**
     * Places the part of a ledger entry's structure inside one chunk, through a target clipped to
     * that chunk. Final outcomes are reported to the ledger via markLedgerComplementComplete,
     * except waits, progress and the unloaded-chunk timeout.
     */
    private static ProcessResult tryProcessComplement(ServerLevel level, PendingPlacement pending)
    {
        Key key = pending.key();
        int chunkX = key.complementChunkX();
        int chunkZ = key.complementChunkZ();
        // The task's bounds are that single chunk, whatever the structure's full size.
        ChunkBounds singleChunk = new ChunkBounds(chunkX, chunkZ, chunkX, chunkZ);
        pending.cacheChunkBounds(singleChunk);

        if (!chunkLoaded(level, chunkX, chunkZ))
        {
            // A chunk still unloaded at age 200 is dropped without marking the ledger.
            if (pending.ageTicks() >= 200)
            {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-waiting"));
                return ProcessResult.SKIPPED;
            }
            return ProcessResult.WAITING;
        }

        // A phasing complement continues; its final result is reported to the ledger.
        if (pending.activePlacement() != null)
        {
            ProcessResult result = processActivePlacement(level, pending);
            if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED)
                markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
            return result;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try
        {
            LegacyStructure structure = LIBRARY.load(key.structureId(), report).orElse(null);
            if (structure == null)
            {
                addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-missing"));
                markLedgerComplementComplete(level, key, false);
                return ProcessResult.SKIPPED;
            }

            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyPlacementTarget frameTarget = frameTarget(level, key);
            LegacyPlacementTarget clippedFrameTarget = LegacyPlacementTarget.clippedToChunk(frameTarget, chunkX, chunkZ);
            LegacyPlacementSettings placementSettings = LegacyPlacementSettings.compatibility()
                    .withTransform(key.transform())
                    .withGenerationType(key.generationType());

            // Phased complements start with script expansion off, so no children are planned from
            // this path.
            if (shouldUsePhasedPlacement(structure, blockCollection, key.generationType()))
            {
                PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                        structure,
                        blockCollection,
                        BLOCK_STATE_RESOLVER,
                        clippedFrameTarget,
                        key.origin(),
                        placementSettings,
                        report
                );
                pending.startActivePlacement(
                        activePlacement,
                        report,
                        singleChunk,
                        false,
                        level.getServer().getTickCount()
                );

                addRecent(new RecentPlacement(structure.id(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-phasing"));
                ProcessResult result = processActivePlacement(level, pending);
                if (result == ProcessResult.PLACED || result == ProcessResult.SKIPPED)
                    markLedgerComplementComplete(level, key, result == ProcessResult.PLACED);
                return result;
            }

            if (!placementPlanReadyForBulkWrite(
                    structure,
                    blockCollection,
                    clippedFrameTarget,
                    key.origin(),
                    placementSettings
            ))
            {
                addRecent(new RecentPlacement(structure.id(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-neighbor-wait"));
                return ProcessResult.WAITING;
            }

            // The seed comes from the clipped target, id and origin.
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.placeRootAndPlanChildren(
                    structure,
                    clippedFrameTarget,
                    key.origin(),
                    placementSettings,
                    report,
                    LegacyScriptedStructurePlacer.stablePlacementSeed(clippedFrameTarget, structure.id(), key.origin()),
                    key.scriptDepth(),
                    key.variables()
            );
            LegacyStructurePlacer.PlacementResult result = expansion.rootResult();
            // Complement tasks never queue children; planned ones are only warned about.
            if (!expansion.children().isEmpty())
                RecurrentComplex.LOGGER.warn("Legacy RC complement task '{}' unexpectedly planned {} child placement(s); scripted roots should use the existing deferred path",
                        structure.id(), expansion.children().size());

            // Unlike root placements, filled natural blocks, block entities and entities also
            // count as placing something.
            boolean placedAny = result.blocksPlaced() + result.airBlocksPlaced() + result.naturalBlocksFilled()
                    + result.blockEntitiesApplied() + result.entitiesPlaced() > 0;
            markLedgerComplementComplete(level, key, placedAny);
            if (placedAny)
                recordStructureFootprint(level, key, structure, blockCollection, result);

            if (placedAny && shouldLogPlacementDetails(key))
            {
                RecurrentComplex.LOGGER.info("Completed legacy RC complement chunk {}, {} for '{}' at {} transform={} ({} blocks, {} air, {} fallback blocks, {} report entries)",
                        chunkX,
                        chunkZ,
                        structure.id(),
                        key.origin().toShortString(),
                        key.transform().serializedName(),
                        result.blocksPlaced(),
                        result.airBlocksPlaced(),
                        result.missingBlocksReplaced(),
                        report.entries().size());
            }

            logReportEntries(key, report);
            return placedAny ? ProcessResult.PLACED : ProcessResult.SKIPPED;
        }
        catch (IOException | LegacyStructureLoadException e)
        {
            RecurrentComplex.LOGGER.warn("Failed legacy RC complement chunk {}, {} for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-load-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        }
        catch (RuntimeException e)
        {
            RecurrentComplex.LOGGER.warn("Unexpected legacy RC complement chunk {}, {} failure for '{}'", chunkX, chunkZ, key.structureId(), e);
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "complement-failed"));
            markLedgerComplementComplete(level, key, false);
            return ProcessResult.SKIPPED;
        }
    }

    // Advances a phased placement by one step once its chunks are loaded; finishes it when the last step completes.
    private static ProcessResult processActivePlacement(ServerLevel level, PendingPlacement pending)
    {
        long tick = level.getServer().getTickCount();
        // Every chunk of the active bounds must be loaded before any step.
        if (!chunksLoaded(level, pending.activeChunkBounds()))
        {
            recordActiveWaiting(pending, tick);
            // Plain decorations whose chunks stay unloaded are dropped once stale for 2400 ticks.
            if (shouldSkipStaleActiveDecoration(pending, tick))
                return skipStaleActiveDecoration(pending, tick);
            recordLongActiveWaiting(pending, tick);
            return ProcessResult.WAITING;
        }

        // Step size depends on the fast lane; see stepActivePlacement.
        ActivePlacementStep activeStep = stepActivePlacement(pending);
        PhasedLegacyStructurePlacement.StepResult step = activeStep.result();
        recordPhasedFastLane(pending.key(), activeStep);
        if (!step.complete())
        {
            // A step can also stop on neighbour chunks needed for a write; that counts as waiting,
            // not progress.
            if (step.waitingForSafeWrite())
            {
                recordActiveNeighborWaiting(pending, tick);
                recordLongActiveWaiting(pending, tick);
                return ProcessResult.WAITING;
            }
            // Any step that did not stop on neighbours ends the waiting period.
            pending.clearActiveWaitingReported();
            recordActiveProgress(pending, tick, step);
            return ProcessResult.IN_PROGRESS;
        }

        pending.clearActiveWaitingReported();
        recordActiveProgress(pending, tick, step);
        LegacyStructurePlacer.PlacementResult result = pending.activePlacement().result();
        // Children of a scripted root are planned only now, after every root block is down.
        ScriptExpansion expansion = pending.activeScriptExpansion()
                ? expandScriptsAfterActiveRoot(level, pending, pending.activeReport())
                : new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        // Merges the expansion's own counts into the root's result.
        result = result.plus(expansion.supplementalResult());

        if (result.blocksPlaced() + result.airBlocksPlaced() <= 0 && expansion.childPlacements() == 0)
        {
            // Empty complement slices are expected and not warned about.
            if (pending.key().complementTask())
            {
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-empty"));
                return ProcessResult.SKIPPED;
            }
            RecurrentComplex.LOGGER.warn("Deferred phased legacy RC worldgen structure '{}' at {} placed no blocks",
                    pending.key().structureId(),
                    pending.key().origin().toShortString());
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "empty"));
            return ProcessResult.SKIPPED;
        }

        if (shouldLogPlacementDetails(pending.key()))
        {
            RecurrentComplex.LOGGER.info("Completed phased deferred legacy RC worldgen structure '{}' at {} transform={} over {} step(s) ({} blocks, {} air, {} fallback blocks, {} ruined/skipped, {} fallen, {} eroded, {} unsupported attachments removed, {} child placement(s) scheduled, {} report entries)",
                    pending.key().structureId(),
                    pending.key().origin().toShortString(),
                    pending.key().transform().serializedName(),
                    pending.activePlacement().steps(),
                    result.blocksPlaced(),
                    result.airBlocksPlaced(),
                    result.missingBlocksReplaced(),
                    result.ruinedBlocksSkipped(),
                    result.ruinsFallenBlocks(),
                    result.ruinsErodedBlocks(),
                    result.ruinsAttachmentsRemoved(),
                    expansion.childPlacements(),
                    pending.activeReport().entries().size());
        }

        logReportEntries(pending.key(), pending.activeReport());
        PhasedLegacyStructurePlacement placed = pending.activePlacement();
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                worldOrigin(level, pending.key(), placed.origin(), placed.width(), placed.length(), placed.settings().transform()),
                worldTransform(pending.key(), placed.settings().transform()).serializedName(), "placed"));
        recordNaturalPlaced(pending.key());
        recordStructureFootprint(level, pending, pending.activePlacement(), result);
        return ProcessResult.PLACED;
    }

    private static ActivePlacementStep stepActivePlacement(PendingPlacement pending) {
        // Outside the fast lane one step of 128 operations; inside it, several 128-operation
        // quanta up to the configured maximum and time budget.
        int maxOperations = phasedPlacementMaxBlockOperations(pending.key(), true, true);
        if (maxOperations <= 128) {
            return ActivePlacementStep.normal(pending.activePlacement().step(128));
        }
        return stepFastLanePlacement(pending, maxOperations, phasedPlacementFastLaneTickBudgetMs(pending.key()));
    }

    private static int phasedPlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded) {
        return key != null && key.complementTask()
                ? complementPlacementMaxBlockOperations(key, activePlacement, chunksLoaded)
                : activePlacementMaxBlockOperations(key, activePlacement, chunksLoaded);
    }

    private static int phasedPlacementFastLaneTickBudgetMs(Key key) {
        return key != null && key.complementTask()
                ? RCConfig.legacyWorldgenChunkComplementFastLaneTickBudgetMs()
                : RCConfig.legacyWorldgenActiveFastLaneTickBudgetMs();
    }

    /**
     * Runs 128-operation quanta until the placement completes, stops on a neighbour chunk, reaches
     * maxOperations or passes the deadline. maxOperations 1000 allows ceil(1000 / 128) = 8 quanta,
     * the last asking for min(128, 1000 - done).
     */
    private static ActivePlacementStep stepFastLanePlacement(PendingPlacement pending, int maxOperations, int tickBudgetMs) {
        int maxQuanta = Math.max(1, (maxOperations + 128 - 1) / 128);
        // The time budget is at least 1 ms even if configured lower.
        long deadline = System.nanoTime() + Math.max(1L, tickBudgetMs) * 1_000_000L;
        int totalWorkDone = 0;
        int quanta = 0;
        PhasedLegacyStructurePlacement.StepResult lastStep = null;

        while (quanta < maxQuanta) {
            int remainingOperations = Math.max(1, maxOperations - totalWorkDone);
            int operations = Math.min(128, remainingOperations);
            lastStep = pending.activePlacement().step(operations);
            totalWorkDone += Math.max(0, lastStep.workDone());
            quanta++;
            if (lastStep.complete()
                    || lastStep.waitingForSafeWrite()
                    || totalWorkDone >= maxOperations
                    || System.nanoTime() >= deadline) {
                break;
            }
        }

        if (lastStep == null) {
            lastStep = pending.activePlacement().step(128);
        }

        // The aggregate carries the summed work but the last quantum's completion, step count and
        // neighbour-wait flag.
        PhasedLegacyStructurePlacement.StepResult aggregate = new PhasedLegacyStructurePlacement.StepResult(
                lastStep.complete(),
                totalWorkDone,
                lastStep.steps(),
                lastStep.waitingForSafeWrite());
        // Boosted when more than one quantum ran or more than 128 operations were done.
        return new ActivePlacementStep(aggregate, quanta > 1 || totalWorkDone > 128, totalWorkDone);
    }

    private static void recordPhasedFastLane(Key key, ActivePlacementStep activeStep) {
        // Only boosted steps are counted, split between the complement and active fast lanes.
        if (!activeStep.boosted()) {
            return;
        }
        synchronized (LOCK) {
            if (key != null && key.complementTask()) {
                complementFastLaneTicks++;
                complementFastLaneBlockOperations += Math.max(0, activeStep.workDone());
                if (activeStep.result().complete()) {
                    complementFastLaneCompletions++;
                }
            } else {
                activeFastLaneTicks++;
                activeFastLaneBlockOperations += Math.max(0, activeStep.workDone());
                if (activeStep.result().complete()) {
                    activeFastLaneCompletions++;
                }
            }
        }
    }

    private static void recordStructureFootprint(
            ServerLevel level,
            Key key,
            LegacyStructure structure,
            LegacyBlockCollection blockCollection,
            LegacyStructurePlacer.PlacementResult result) {
        // Root and complement variant: the footprint uses the block collection's size and the
        // key's own transform.
        if (!hasRecordableFootprint(result)) {
            return;
        }
        RCStructureFootprintIndex.record(level, structure.id(),
                worldOrigin(level, key, key.origin(), blockCollection.width(), blockCollection.length(), key.transform()),
                worldTransform(key, key.transform()), key.generationType(),
                blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    private static void recordStructureFootprint(
            ServerLevel level,
            PendingPlacement pending,
            PhasedLegacyStructurePlacement activePlacement,
            LegacyStructurePlacer.PlacementResult result) {
        // Phased variant: size and transform come from the placement itself.
        if (!hasRecordableFootprint(result) || activePlacement == null) {
            return;
        }
        RCStructureFootprintIndex.record(level, activePlacement.structure().id(),
                worldOrigin(level, pending.key(), activePlacement.origin(), activePlacement.width(), activePlacement.length(), activePlacement.settings().transform()),
                worldTransform(pending.key(), activePlacement.settings().transform()), pending.key().generationType(),
                activePlacement.width(), activePlacement.height(), activePlacement.length());
    }

    /**
     * The world corner of a footprint placed through the key's frames: the lower of two opposite
     * corners, each mapped as frameTarget and writeTarget map the blocks. A key without frames
     * gets its own origin back.
     */
    private static BlockPos worldOrigin(ServerLevel level, Key key, BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        // For example, corners mapped to x 10 and x 6 give x 6; y always comes from the first
        // corner.
        LegacyPlacementTarget target = writeTarget(frameTarget(level, key), origin, width, length, transform);
        BlockPos first = target.worldPosition(origin);
        BlockPos last = target.worldPosition(origin.offset(width - 1, 0, length - 1));
        return new BlockPos(Math.min(first.getX(), last.getX()), first.getY(), Math.min(first.getZ(), last.getZ()));
    }

    /**
     * The key's own transform with its frames' transforms applied after it, from the last frame,
     * which maps positions first, to the first. A mirror reverses the turn of what it wraps.
     */
    private static LegacyPlacementTransform worldTransform(Key key, LegacyPlacementTransform transform) {
        for (int i = key.targetFrames().size() - 1; i >= 0; i--) {
            LegacyPlacementTransform outer = key.targetFrames().get(i).transform();
            // For example, a mirroring outer frame over rotation 1 gives rotation outer - 1 with
            // the mirror flag toggled.
            transform = LegacyPlacementTransform.from(
                    outer.rotationSteps() + (outer.mirrorX() ? -transform.rotationSteps() : transform.rotationSteps()),
                    outer.mirrorX() != transform.mirrorX());
        }
        return transform;
    }

    private static boolean hasRecordableFootprint(LegacyStructurePlacer.PlacementResult result) {
        // Air-only results do not count.
        return result != null
                && (result.blocksPlaced()
                + result.naturalBlocksFilled()
                + result.blockEntitiesApplied()
                + result.entitiesPlaced()) > 0;
    }

    private static ScriptExpansion expandScriptsAfterActiveRoot(ServerLevel level, PendingPlacement pending, LegacyConversionReport report) {
        // Reloads the structure and plans children now that the phased root is complete. Failures
        // log and return an empty expansion, so the root still completes with its own result.
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn(
                        "Deferred phased legacy RC worldgen configured unknown structure '{}' while expanding scripts",
                        pending.key().structureId());
                return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
            }
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            long seed = pending.key().scriptDepth() == 0
                    ? LegacyScriptedStructurePlacer.stablePlacementSeed(frameTarget, structure.id(), pending.key().origin())
                    : pending.key().scriptSeed();
            LegacyScriptedStructurePlacer.DeferredExpansion expansion = SCRIPTED_PLACER.planChildrenAfterPlacedRoot(
                    structure,
                    frameTarget,
                    pending.key().origin(),
                    LegacyPlacementSettings.compatibility()
                            .withTransform(pending.key().transform())
                            .withGenerationType(pending.key().generationType()),
                    report,
                    seed,
                    pending.key().scriptDepth(),
                    pending.key().variables());
            int childPlacements = enqueueChildren(level, pending.key(), LegacyBlockCollectionCache.read(structure), expansion.children());
            return new ScriptExpansion(expansion.rootResult(), childPlacements);
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed expanding deferred phased legacy RC scripts for '{}'", pending.key().structureId(), e);
            return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred phased legacy RC script expansion failure for '{}'", pending.key().structureId(), e);
            return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
        }
    }

    private static void markLedgerComplementComplete(ServerLevel level, Key complementKey, boolean placed) {
        // Without a ledger, or when it has no matching entry, nothing is counted or recorded.
        LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
        if (ledger == null) {
            return;
        }
        LegacyGenerationLedger.Completion completion = ledger.markCompleted(complementKey);
        if (!completion.found()) {
            return;
        }
        synchronized (LOCK) {
            ledgerComplementPlaced++;
            if (completion.allComplete()) {
                ledgerCompleted++;
            }
        }
        addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(), complementKey.origin(),
                complementKey.transform().serializedName(), placed ? "complement-placed" : "complement-empty"));
        // Placed slices count toward natural placement stats; the final slice of an entry adds a
        // complement-complete event.
        if (placed) {
            recordNaturalPlaced(complementKey);
        }
        if (completion.allComplete()) {
            addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(), complementKey.origin(),
                    complementKey.transform().serializedName(), "complement-complete"));
        }
    }

    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection) {
        // Used where no generation type is known; an empty type goes to the settings parsers.
        return shouldUsePhasedPlacement(structure, blockCollection, "");
    }

    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection, String generationType) {
        // Scripted structures go to shouldPhaseScriptedRootPlacement; others phase at 256 or more
        // blocks or when ruins, air cleaning or terrain blending are on.
        LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
        if (scriptSummary.worldScripts() != 0) {
            return shouldPhaseScriptedRootPlacement(blockCollection, structure, generationType);
        }
        if (blockCollection.size() >= 256) {
            return true;
        }
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
                || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
                || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    static boolean placementPlanReadyForBulkWrite(
            LegacyStructure structure,
            LegacyBlockCollection blockCollection,
            LegacyPlacementTarget frameTarget,
            BlockPos origin,
            LegacyPlacementSettings settings) {
        // Builds the full placement plan with the same seed the simple placer would use, then
        // checks each block write.
        LegacyPlacementTarget writeTarget = writeTarget(frameTarget, origin, blockCollection, settings.transform());
        LegacyConversionReport report = new LegacyConversionReport();
        LegacyPlacementPlan plan = LegacyPlacementPlan.create(
                structure,
                blockCollection,
                BLOCK_STATE_RESOLVER,
                settings,
                report,
                SimpleLegacyStructurePlacer.placementSeed(structure, writeTarget, origin));
        return placementPlanReadyForBulkWrite(plan, writeTarget, origin);
    }

    static boolean placementPlanReadyForBulkWrite(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin) {
        // Only block and internal-air writes are checked, and only where the target allows
        // writing; one write that would stall makes the whole plan not ready.
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR) {
                continue;
            }
            BlockPos targetPos = operation.target(origin);
            if (target.allowsWrite(targetPos)
                    && !target.canPlaceWithoutChunkStall(targetPos, operation.state())) {
                return false;
            }
        }
        return true;
    }

    static boolean shouldPhaseScriptedRootPlacement(LegacyBlockCollection blockCollection, LegacyStructure structure, String generationType) {
        if (blockCollection.size() >= 256) {
            return true;
        }
        LegacyConversionReport report = new LegacyConversionReport();
        return LegacyRuinsTransformer.Settings.parse(structure, report).enabled()
                || LegacyNaturalAirCleaner.Settings.parse(structure, report, generationType).enabled()
                || LegacyNaturalTerrainBlender.Settings.parse(structure, report, generationType).enabled();
    }

    static boolean shouldLogChildReportEntry(int scriptDepth, LegacyConversionReport.Entry entry) {
        // Roots log every entry; children hide only their spawn-script markers.
        if (scriptDepth <= 0) {
            return true;
        }
        if (entry.kind() != LegacyConversionReport.Kind.INTERNAL_MARKER) return true;
        return !"reccomplex:spawn_script".equals(entry.id());
    }

    /**
     * Builds each child's key by stacking frames: the parent's frames, the parent's transform as a
     * frame unless identity, then the child's frame. Up to 16 children per expansion go to the
     * live queue while admission allows; the rest park in the level's planned store unless already
     * queued. Returns how many were queued or parked.
     */
    private static int enqueueChildren(ServerLevel level, Key parent, LegacyBlockCollection parentBlocks,
                                       List<LegacyScriptedStructurePlacer.PlannedChild> children) {
        int accepted = 0;
        int liveQueued = 0;
        LegacyPlannedWorldgenPlacements store = null;
        // Children are planned in the parent's own frame, so the parent's transform becomes a frame
        // around its origin and footprint, as the scripted placer nests it.
        List<TransformFrame> parentFrames = new ArrayList<>(parent.targetFrames());
        if (!parent.transform().isIdentity())
            parentFrames.add(new TransformFrame(parent.origin(), parentBlocks.width(), parentBlocks.length(), parent.transform()));
        for (LegacyScriptedStructurePlacer.PlannedChild child : children) {
            List<TransformFrame> frames = new ArrayList<>(parentFrames);
            frames.add(new TransformFrame(child.origin(), child.width(), child.length(), child.transform()));
            // Its own transform is in its frames. It keeps the parent's generation type and sits
            // one script level deeper.
            Key childKey = new Key(parent.dimension(),
                    child.structure().id(),
                    child.origin().immutable(),
                    LegacyPlacementTransform.NONE,
                    parent.generationType(),
                    parent.scriptDepth() + 1,
                    child.seed(),
                    child.variables(),
                    frames);
            ChunkBounds childBounds = childChunkBounds(level, childKey, child);
            // Children obey the same ready-backlog limit as roots.
            if (liveQueued < 16 && worldgenAdmissionHasCapacity() && enqueue(childKey, child.estimatedBlocks(), childBounds)) {
                liveQueued++;
                accepted++;
                continue;
            }
            // A child already queued counts as neither accepted nor parked.
            if (isPending(childKey)) {
                continue;
            }
            // The store is fetched only when the first child overflows.
            if (store == null) {
                store = LegacyPlannedWorldgenPlacements.get(level);
            }
            if (parkScriptChildOverflow(store, childKey, child, childBounds)) {
                accepted++;
            }
        }
        return accepted;
    }

    private static LegacyPlacementTarget frameTarget(ServerLevel level, Key key) {
        // Wraps the world target once per frame in list order, so the last frame is outermost and
        // maps positions first.
        LegacyPlacementTarget target = LegacyPlacementTarget.serverBulk(level);
        for (TransformFrame frame : key.targetFrames()) {
            target = new LegacyTransformedPlacementTarget(target, frame.origin(), frame.width(), frame.length(), frame.transform());
        }
        return target;
    }

    private static LegacyPlacementTarget writeTarget(
            LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform) {
        return writeTarget(target, origin, blockCollection.width(), blockCollection.length(), transform);
    }

    private static LegacyPlacementTarget writeTarget(
            LegacyPlacementTarget target, BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        // Identity transforms add no wrapper.
        return transform.isIdentity() ? target : new LegacyTransformedPlacementTarget(target, origin, width, length, transform);
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(target, origin, blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, int width, int height, int length) {
        // Maps six corners, four at the base plus the top of the origin column and the far top
        // corner, and takes the chunk span of their world positions. Width 20 at x 10
        // untransformed spans x 10..29, chunks 0..1.
        int maxX = width - 1;
        int maxY = height - 1;
        int maxZ = length - 1;
        int minChunkX = Integer.MAX_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (BlockPos corner : List.of(origin,
                origin.offset(maxX, 0, 0),
                origin.offset(0, 0, maxZ),
                origin.offset(maxX, 0, maxZ),
                origin.offset(0, maxY, 0),
                origin.offset(maxX, maxY, maxZ))) {
            BlockPos world = target.worldPosition(corner);
            int chunkX = Math.floorDiv(world.getX(), 16);
            int chunkZ = Math.floorDiv(world.getZ(), 16);
            minChunkX = Math.min(minChunkX, chunkX);
            minChunkZ = Math.min(minChunkZ, chunkZ);
            maxChunkX = Math.max(maxChunkX, chunkX);
            maxChunkZ = Math.max(maxChunkZ, chunkZ);
        }
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    private static ChunkBounds childChunkBounds(ServerLevel level, Key key, LegacyScriptedStructurePlacer.PlannedChild child) {
        // Children carry NONE as their own transform, so their frames alone shape the bounds.
        LegacyPlacementTarget frameTarget = frameTarget(level, key);
        LegacyPlacementTarget writeTarget = writeTarget(frameTarget, key.origin(), child.width(), child.length(), key.transform());
        return chunkBounds(writeTarget, key.origin(), child.width(), child.height(), child.length());
    }

    private static boolean parkScriptChildOverflow(
            LegacyPlannedWorldgenPlacements store,
            Key key,
            LegacyScriptedStructurePlacer.PlannedChild child,
            ChunkBounds bounds) {
        // Stored with age 0; a full store counts a cap skip and drops the child.
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(
                key, child.estimatedBlocks(), bounds, 0);
        if (!store.add(stored, RCConfig.legacyWorldgenMaxStoredPlacements())) {
            long skipped = recordPlannedCapSkip(key);
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC script child '{}' at {}: planned-placement store is full ({}/{})",
                        key.structureId(), key.origin().toShortString(), store.count(), RCConfig.legacyWorldgenMaxStoredPlacements());
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "planned-cap-skip"));
            return false;
        }
        recordPlannedPark(PlannedParkSource.SCRIPT_CHILD_OVERFLOW, 1);
        if (shouldLogPlacementDetails(key)) {
            RecurrentComplex.LOGGER.debug("Parked deferred legacy RC script child '{}' at {} as planned placement "
                            + "(reason=script-child-overflow, chunks={}..{}, {}..{})",
                    key.structureId(), key.origin().toShortString(),
                    bounds.minChunkX(), bounds.maxChunkX(), bounds.minChunkZ(), bounds.maxChunkZ());
        }
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "planned"));
        return true;
    }

    static boolean chunksLoaded(ServerLevel level, ChunkBounds bounds) {
        // Row by row; stops at the first unloaded chunk.
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                if (!chunkLoaded(level, chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<PendingPlacement> pendingProcessingSnapshot(MinecraftServer server) {
        // Scheduling info is computed once per entry before sorting, since it reads chunk and
        // player state.
        List<PendingPlacement> snapshot = pendingSnapshot();
        List<ScheduledPlacement> scheduled = new ArrayList<>();
        for (PendingPlacement pending : snapshot) {
            scheduled.add(new ScheduledPlacement(pending, schedulingInfo(server, pending)));
        }
        scheduled.sort((left, right) -> compareScheduling(left.info(), right.info()));
        List<PendingPlacement> prioritized = new ArrayList<>(scheduled.size());
        for (ScheduledPlacement placement : scheduled) {
            prioritized.add(placement.pending());
        }
        return prioritized;
    }

    private static List<PendingPlacement> pendingSnapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(PENDING.values());
        }
    }

    private static SchedulingInfo schedulingInfo(MinecraftServer server, PendingPlacement pending) {
        ChunkBounds bounds = pending.knownChunkBounds();
        boolean known = bounds != null;
        boolean loaded = known && chunksLoaded(server, pending.key().dimension(), bounds);
        return new SchedulingInfo(pending.activePlacement() != null, known, loaded,
                pending.interactivePriority(),
                nearestPlayerDistanceSqr(server, pending.key()), pending.estimatedBlocks(),
                pending.enqueueOrder());
    }

    static int compareScheduling(SchedulingInfo left, SchedulingInfo right) {
        // Ascending order: lower stage first, then interactive entries, then nearest player, then
        // fewer estimated blocks, then earlier enqueue order.
        int stage = Integer.compare(schedulingStage(left), schedulingStage(right));
        if (stage != 0) return stage;
        int priority = Boolean.compare(right.interactivePriority(), left.interactivePriority());
        if (priority != 0) return priority;
        int distance = Double.compare(left.nearestPlayerDistanceSqr(), right.nearestPlayerDistanceSqr());
        if (distance != 0) return distance;
        int work = Integer.compare(left.estimatedBlocks(), right.estimatedBlocks());
        if (work != 0) return work;
        return Long.compare(left.enqueueOrder(), right.enqueueOrder());
    }

    static int schedulingStage(SchedulingInfo info) {
        // Stage 0 is active with loaded chunks, 1 not active with known loaded chunks, 2 unknown
        // bounds, 3 known but unloaded.
        if (info.active() && info.affectedChunksLoaded()) return 0;
        if (!info.active() && info.affectedChunksKnown() && info.affectedChunksLoaded()) return 1;
        if (!info.affectedChunksKnown()) return 2;
        return 3;
    }

    private static double nearestPlayerDistanceSqr(MinecraftServer server, Key key) {
        // Squared distance from the origin block's centre to the nearest player in that dimension;
        // with no players it is Double.MAX_VALUE, so such entries tie on distance.
        if (server == null || key.dimension() == null) return Double.MAX_VALUE;
        ServerLevel level = server.getLevel(key.dimension());
        if (level == null || level.players().isEmpty()) return Double.MAX_VALUE;
        double best = Double.MAX_VALUE;
        double x = key.origin().getX() + 0.5D;
        double y = key.origin().getY() + 0.5D;
        double z = key.origin().getZ() + 0.5D;
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return best;
    }

    static boolean chunkLoaded(ServerLevel level, int chunkX, int chunkZ) {
        // Counts a chunk only when the chunk source returns it right now; a null level counts as
        // unloaded.
        return level != null && level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    static boolean chunksLoaded(MinecraftServer server, ResourceKey<Level> dimension, ChunkBounds bounds) {
        // Any missing input counts as not loaded.
        if (server == null || dimension == null || bounds == null) return false;
        ServerLevel level = server.getLevel(dimension);
        return level != null && chunksLoaded(level, bounds);
    }

    private static void agePendingPlacements(long serverTick) {
        synchronized (LOCK) {
            // Ages every queued entry by one tick, under the lock.
            PENDING.values().forEach(pending -> pending.ageOneTick(serverTick));
        }
    }

    // At most 4 placements, or 4 ms once at least one placement ran, per tick
    private static boolean exhaustedTickBudget(int placementWork, long startedNanos) {
        // For example, work 1 after 5 ms stops the loop, while work 0 never stops it.
        return placementWork >= 4 || placementWork > 0
                && System.nanoTime() - startedNanos >= 4000000L;
    }

    private static void expire(PendingPlacement pending) {
        // Checks the removal so an entry already removed elsewhere is not counted again; the
        // warning logs either way.
        synchronized (LOCK) {
            if (PENDING.remove(pending.key()) != null) {
                if (pending.key().decoration()) decorationExpired++;
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "expired"));
            }
        }
        RecurrentComplex.LOGGER.warn("Expired deferred legacy RC worldgen structure '{}' at {}; required chunks did not load in time", pending.key().structureId(), pending.key().origin().toShortString());
    }

    static int hydrateUnknownBoundsPlacementsForTests(MinecraftServer server) {
        return hydrateUnknownBoundsPlacements(server);
    }

    private static int hydrateUnknownBoundsPlacements(MinecraftServer server) {
        // At most 4 entries per tick; each counts toward the limit even if it is then dropped.
        int hydrated = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            if (hydrated >= 4) return hydrated;
            boolean activePlacement = pending.activePlacement() != null;
            if (!shouldHydrateUnknownBoundsPlacement(activePlacement, pending.knownChunkBounds())) continue;
            hydrated++;
            hydrateUnknownBoundsPlacement(server, pending);
        }
        return hydrated;
    }

    /**
     * Computes bounds for an entry queued without them. Old entries with unloaded chunks are
     * parked like a passive wait; a missing dimension or structure, or a load failure, removes the
     * entry.
     */
    private static void hydrateUnknownBoundsPlacement(MinecraftServer server, PendingPlacement pending) {
        if (pending.key().dimension() == null) {
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "missing-dimension");
            return;
        }
        ServerLevel level = server.getLevel(pending.key().dimension());
        if (level == null) {
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "missing-dimension");
            return;
        }

        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC worldgen structure '{}': unknown structure while hydrating queue bounds", pending.key().structureId());
                removePending(pending.key());
                recordUnknownBoundsSkipped(pending.key(), "missing");
                return;
            }
            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            LegacyPlacementTarget writeTarget = writeTarget(frameTarget, pending.key().origin(), blockCollection, pending.key().transform());
            ChunkBounds bounds = chunkBounds(writeTarget, pending.key().origin(), blockCollection);
            pending.cacheChunkBounds(bounds);
            synchronized (LOCK) {
                unknownBoundsHydrated++;
            }

            boolean loaded = chunksLoaded(level, bounds);
            if (shouldParkAfterPassiveWait(pending.ageTicks(), bounds, loaded)) {
                ProcessResult result = parkPending(server, pending, bounds, "hydrate", PlannedParkSource.HYDRATE);
                // A SKIPPED park here also counts as an unknown-bounds skip.
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
                    if (result == ProcessResult.SKIPPED) {
                        synchronized (LOCK) {
                            unknownBoundsSkipped++;
                        }
                    }
                }
            }
        } catch (IOException | LegacyStructureLoadException e) {
            RecurrentComplex.LOGGER.warn("Failed to hydrate deferred legacy RC worldgen structure '{}' bounds", pending.key().structureId(), e);
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "load-failed");
        } catch (RuntimeException e) {
            RecurrentComplex.LOGGER.warn("Unexpected deferred legacy RC worldgen bounds hydration failure for '{}'", pending.key().structureId(), e);
            removePending(pending.key());
            recordUnknownBoundsSkipped(pending.key(), "failed");
        }
    }

    /**
     * Round-robin sweep: starts after the entry last inspected, wraps around, and stops after 32
     * inspections or 8 parks. Non-active entries aged 200 or more with unloaded known bounds are
     * parked, and complement tasks are dropped.
     */
    private static void sweepStalePendingPlacements(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        int start = staleParkingSweepStartIndex(snapshot);
        int inspected = 0;
        int parked = 0;
        for (int offset = 0; offset < snapshot.size() && inspected < 32 && parked < 8; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            // The cursor moves even when nothing is parked, so the next tick continues further
            // along.
            lastStaleParkSweepOrder = pending.enqueueOrder();

            ChunkBounds bounds = pending.knownChunkBounds();
            boolean activePlacement = pending.activePlacement() != null;
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (shouldSweepParkPendingPlacement(activePlacement, bounds, pending.ageTicks(), loaded)) {
                if (pending.key().complementTask()) {
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
                    removePending(pending.key());
                    parked++;
                    continue;
                }
                ProcessResult result = parkPending(server, pending, bounds, "sweep", PlannedParkSource.SWEEP);
                if (result == ProcessResult.PLANNED || result == ProcessResult.SKIPPED) {
                    removePending(pending.key());
                    recordProcessedDecoration(pending.key(), result);
                    parked++;
                }
            }
        }
    }

    private static int staleParkingSweepStartIndex(List<PendingPlacement> snapshot) {
        // Returns the first entry with a later order than the cursor, or 0 when none, which
        // restarts from the front.
        if (lastStaleParkSweepOrder == Long.MIN_VALUE) {
            return 0;
        }

        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).enqueueOrder() > lastStaleParkSweepOrder) {
                return i;
            }
        }
        return 0;
    }

    static boolean shouldSweepSkipStaleActiveDecorationForTests(Key key, boolean activeScriptExpansion,
                                                                int waitingAgeTicks, int lastProgressAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, activeScriptExpansion,
                effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks));
    }

    static boolean shouldPruneStoredActiveDecorationForTests(Key key, boolean activeScriptExpansion,
                                                             int waitingAgeTicks, int lastProgressAgeTicks,
                                                             boolean chunksLoaded) {
        return shouldPruneStoredActiveDecoration(key, activeScriptExpansion,
                effectiveActiveStaleAgeTicks(waitingAgeTicks, lastProgressAgeTicks), chunksLoaded);
    }

    /**
     * Same round-robin shape for active placements: drops stale plain decorations whose active
     * chunks are unloaded, at most 8 per tick.
     */
    private static void sweepStaleActiveDecorations(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        int start = activeWaitSweepStartIndex(snapshot);
        int inspected = 0;
        int skipped = 0;
        long tick = server.getTickCount();
        for (int offset = 0; offset < snapshot.size() && inspected < 32 && skipped < 8; offset++) {
            PendingPlacement pending = snapshot.get((start + offset) % snapshot.size());
            inspected++;
            lastActiveWaitSweepOrder = pending.enqueueOrder();
            if (pending.activePlacement() == null) {
                continue;
            }
            ChunkBounds bounds = pending.activeChunkBounds();
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (loaded || !shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(), pending.activeStaleAgeTicks(tick))) {
                continue;
            }

            removePending(pending.key());
            recordActiveDecorationStaleSkip(pending.key(), "sweep");
            skipped++;
        }
        if (inspected > 0 || skipped > 0) {
            synchronized (LOCK) {
                activeDecorationSweepInspections += inspected;
                activeDecorationSweepSkipped += skipped;
            }
        }
    }

    private static int activeWaitSweepStartIndex(List<PendingPlacement> snapshot) {
        if (lastActiveWaitSweepOrder == Long.MIN_VALUE) {
            return 0;
        }

        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).enqueueOrder() > lastActiveWaitSweepOrder) {
                return i;
            }
        }
        return 0;
    }

    private static ProcessResult parkPending(MinecraftServer server, PendingPlacement pending, ChunkBounds chunkBounds, String reason, PlannedParkSource source) {
        // Started placements are never parked and report WAITING; complements and keys without a
        // level are SKIPPED.
        if (pending.activePlacement() != null) {
            return ProcessResult.WAITING;
        }
        if (pending.key().complementTask()) {
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
            return ProcessResult.SKIPPED;
        }
        if (pending.key().dimension() == null) {
            return ProcessResult.SKIPPED;
        }
        ServerLevel level = server.getLevel(pending.key().dimension());
        if (level == null) {
            return ProcessResult.SKIPPED;
        }
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.get(level);
        return parkPendingInStore(pending, chunkBounds, store, RCConfig.legacyWorldgenMaxStoredPlacements(), reason, source);
    }

    private static ProcessResult parkPendingInStore(PendingPlacement pending,
                                                    ChunkBounds chunkBounds,
                                                    LegacyPlannedWorldgenPlacements store,
                                                    int cap,
                                                    String reason,
                                                    PlannedParkSource source) {
        // Complement tasks cannot be persisted and are skipped. Otherwise the entry is stored with
        // its age; a full store may evict another entry, and if it still refuses, the placement is
        // dropped as a cap skip.
        if (!shouldPersistPlannedPlacement(pending.key())) {
            recordDecorationStaleSkip(pending.key());
            if (shouldLogPlacementDetails(pending.key())) {
                RecurrentComplex.LOGGER.debug("Skipped non-persistable deferred legacy RC {} structure '{}' at {} instead of storing it durably (reason={}, age={}t)",
                        LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().toShortString(), reason, pending.ageTicks());
            }
            return ProcessResult.SKIPPED;
        }
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(pending.key(), pending.estimatedBlocks(), chunkBounds, pending.ageTicks());
        LegacyPlannedWorldgenPlacements.AddResult addResult = store.addWithPriorityEviction(stored, cap);
        if (!addResult.added()) {
            long skipped = recordPlannedCapSkip(pending.key());
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped deferred legacy RC {} structure '{}' at {}: planned-placement store is full ({}/{})",
                        LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().toShortString(), store.count(), cap);
            }
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned-cap-skip"));
            return ProcessResult.SKIPPED;
        }
        if (addResult.evicted() != null) {
            recordPlannedPriorityEviction(addResult.evicted().key(), pending.key(), store.count(), cap);
        }
        recordPlannedPark(source, 1);
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug("Parked deferred legacy RC {} structure '{}' at {} as planned placement (reason={}, chunks={}..{}, {}..{}, age={}t)",
                    LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().toShortString(), reason,
                    chunkBounds.minChunkX(), chunkBounds.maxChunkX(), chunkBounds.minChunkZ(), chunkBounds.maxChunkZ(), pending.ageTicks());
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "planned"));
        return ProcessResult.PLANNED;
    }

    private static void recordPlannedPark(PlannedParkSource source, int count) {
        // Nothing is counted for a count of 0 or less.
        if (count <= 0) {
            return;
        }
        synchronized (LOCK) {
            plannedParked += count;
            if (source == PlannedParkSource.SWEEP) {
                plannedSweepParked += count;
            } else if (source == PlannedParkSource.SHUTDOWN) {
                plannedShutdownPersisted += count;
            } else if (source == PlannedParkSource.HYDRATE) {
                unknownBoundsParked += count;
            }
        }
    }

    private static void recordUnknownBoundsSkipped(Key key, String status) {
        synchronized (LOCK) {
            unknownBoundsSkipped++;
        }
        recordProcessedDecoration(key, ProcessResult.SKIPPED);
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), status));
    }

    private static void pruneEphemeralPlannedPlacements(MinecraftServer server) {
        // Removes complement tasks from every planned store.
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            pruneEphemeralPlannedPlacements(level);
        }
    }

    private static void pruneEphemeralPlannedPlacements(ServerLevel level) {
        if (level == null) {
            return;
        }
        LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
        if (store == null || store.count() <= 0) {
            return;
        }
        List<LegacyPlannedWorldgenPlacements.StoredPlacement> removed = store.removeIf(placement ->
                !shouldPersistPlannedPlacement(placement.key()));
        if (removed.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            plannedPruned += removed.size();
        }
        // Only the first removed entry is recorded in the recent ring.
        LegacyPlannedWorldgenPlacements.StoredPlacement sample = removed.get(0);
        addRecent(new RecentPlacement(sample.key().structureId(), sample.key().dimension(), sample.key().origin(),
                sample.key().transform().serializedName(), "planned-pruned"));
        RecurrentComplex.LOGGER.info("Pruned {} non-persistable legacy RC planned placement(s) from {} planned store",
                removed.size(), level.dimension().identifier());
    }

    private static void pruneStaleStoredActiveDecorations(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Drops at most 8 stored active decorations per tick across all levels.
        int remaining = 8;
        for (ServerLevel level : server.getAllLevels()) {
            if (remaining <= 0) {
                return;
            }
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0) {
                continue;
            }
            List<LegacyActiveWorldgenPlacements.StoredActivePlacement> removed = store.removeIf(placement ->
                    shouldPruneStoredActiveDecoration(server, placement), remaining);
            if (removed.isEmpty()) {
                continue;
            }
            remaining -= removed.size();
            synchronized (LOCK) {
                activeStoredDecorationStaleSkipped += removed.size();
                activeDecorationStaleSkipped += removed.size();
            }
            for (LegacyActiveWorldgenPlacements.StoredActivePlacement placement : removed) {
                addRecent(new RecentPlacement(placement.key().structureId(), placement.key().dimension(),
                        placement.key().origin(), placement.key().transform().serializedName(),
                        "active-stored-decoration-stale-skip"));
            }
            // Throttles on the running total, so whether this logs depends on earlier prunes too.
            if (shouldLogPressureSkip(activeStoredDecorationStaleSkipped)) {
                RecurrentComplex.LOGGER.info("Pruned {} stale stored active legacy RC decoration placement(s) "
                        + "from {} active store; already-started far-away decoration catch-up remains ephemeral "
                        + "under fast-flight pressure", removed.size(), level.dimension().identifier());
            }
        }
    }

    /**
     * Takes up to 16 hints oldest first, each removed under the lock and handled outside it: prune
     * complements, then resume up to 2 active, 2 planned and 2 complements for that chunk. Hints
     * for unknown dimensions are discarded but still count as drained.
     */
    private static void drainTouchedChunkHints(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (int drained = 0; drained < 16; drained++) {
            ChunkHint hint;
            synchronized (LOCK) {
                Iterator<ChunkHint> iterator = TOUCHED_CHUNK_HINTS.keySet().iterator();
                if (!iterator.hasNext()) {
                    return;
                }
                hint = iterator.next();
                iterator.remove();
                touchedChunkHintsDrained++;
            }
            ServerLevel level = levelForDimension(server, hint.dimensionId());
            if (level == null) {
                continue;
            }
            pruneEphemeralPlannedPlacements(level);
            resumeActivePlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
            resumePlannedPlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2, false);
            enqueueLedgerComplements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
        }
    }

    private static ServerLevel levelForDimension(MinecraftServer server, String dimensionId) {
        // Matches the string id against each level in turn.
        if (server == null || dimensionId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionId.equals(level.dimension().identifier().toString())) {
                return level;
            }
        }
        return null;
    }

    private static int drainLedgerAdmissions(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        // A configured limit of 0 or less disables draining this tick.
        int limit = Math.max(0, RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick());
        if (limit <= 0) {
            synchronized (LOCK) {
                lastLedgerAdmissionDrainCount = 0;
            }
            return 0;
        }
        int drained = drainLedgerAdmissions(server, limit);
        synchronized (LOCK) {
            lastLedgerAdmissionDrainCount = drained;
        }
        return drained;
    }

    /** Drains up to limit buffered admissions, oldest first, and returns how many it drained. */
    private static int drainLedgerAdmissions(MinecraftServer server, int limit) {
        // Each admission is removed under the lock before it is handled outside it.
        int drained;
        for (drained = 0; drained < limit; drained++) {
            LedgerAdmission admission;
            synchronized (LOCK) {
                Iterator<LedgerAdmission> iterator = LEDGER_ADMISSIONS.values().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                admission = iterator.next();
                iterator.remove();
            }
            drainLedgerAdmission(server, admission);
        }
        return drained;
    }

    private static void drainLedgerAdmission(MinecraftServer server, LedgerAdmission admission) {
        Key key = admission.key();
        // If complements were switched off after buffering, the admission goes to the live queue
        // instead.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled()) {
            enqueue(key, admission.estimatedBlocks(), admission.chunkBounds());
            return;
        }
        // A missing dimension or level drops the admission with a recent entry.
        if (key.dimension() == null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "ledger-admission-skip"));
            return;
        }
        ServerLevel level = server.getLevel(key.dimension());
        if (level == null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "ledger-admission-skip"));
            return;
        }
        planLedgerEntry(level, key, admission.estimatedBlocks(), admission.chunkBounds());
    }

    private static boolean planLedgerEntry(ServerLevel level, Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
        if (level == null) {
            return false;
        }
        return planLedgerEntry(LegacyGenerationLedger.get(level), RCConfig.legacyWorldgenMaxGenerationLedgerEntries(),
                key, estimatedBlocks, chunkBounds);
    }

    private static boolean planLedgerEntry(LegacyGenerationLedger ledger, int cap, Key key, int estimatedBlocks,
            ChunkBounds chunkBounds) {
        if (ledger == null || key == null || chunkBounds == null) {
            return false;
        }
        if (ledger.contains(key)) {
            return true;
        }
        if (!ledger.add(LegacyGenerationLedger.Entry.from(key, estimatedBlocks, chunkBounds), cap)) {
            long skipped;
            synchronized (LOCK) {
                ledgerCapSkipped++;
                skipped = ledgerCapSkipped;
            }
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "ledger-cap-skip"));
            if (shouldLogPressureSkip(skipped)) {
                RecurrentComplex.LOGGER.warn("Skipped legacy RC natural structure '{}' at {}: generation ledger is full ({}/{})",
                        key.structureId(), key.origin().toShortString(), ledger.stats(null, 0).entries(), cap);
            }
            return false;
        }
        synchronized (LOCK) {
            ledgerPlanned++;
        }
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                key.transform().serializedName(), "ledger-planned"));
        return true;
    }

    private static int enqueueLedgerComplements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk,
            int limit) {
        if (server == null || limit <= 0 || !RCConfig.legacyWorldgenChunkComplementsEnabled()
                || !planningQueueHasCapacity()) {
            return 0;
        }
        int queued = 0;
        int scanned = 0;
        int scanBudget = touchedChunk == null
                ? Math.max(0, RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick())
                : Math.max(1, RCConfig.legacyWorldgenMaxLedgerComplementScanChunksPerTick());
        if (scanBudget <= 0) {
            return 0;
        }
        Iterable<ServerLevel> levels = onlyLevel == null ? server.getAllLevels() : List.of(onlyLevel);
        for (ServerLevel level : levels) {
            if (queued >= limit || scanned >= scanBudget || !planningQueueHasCapacity()) {
                break;
            }
            LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
            if (ledger == null) {
                continue;
            }
            LegacyGenerationLedger.ComplementCandidates candidates = ledger.readyComplementCandidates(server, level,
                    limit - queued, touchedChunk, scanBudget - scanned);
            scanned += candidates.inspectedChunks();
            for (LegacyGenerationLedger.ComplementCandidate candidate : candidates.candidates()) {
                if (!planningQueueHasCapacity()) {
                    break;
                }
                Key complementKey = candidate.complementKey();
                if (isPending(complementKey)) {
                    continue;
                }
                ChunkBounds bounds = new ChunkBounds(candidate.chunkX(), candidate.chunkZ(), candidate.chunkX(),
                        candidate.chunkZ());
                if (!enqueue(complementKey, candidate.entry().estimatedBlocks(), bounds)) {
                    continue;
                }
                synchronized (LOCK) {
                    ledgerComplementQueued++;
                }
                addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(),
                        complementKey.origin(), complementKey.transform().serializedName(), "complement-queued"));
                queued++;
            }
        }
        synchronized (LOCK) {
            lastLedgerComplementScanChunks = scanned;
        }
        return queued;
    }

    private static void resumeActivePlacements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk,
            int limit) {
        if (server == null || limit <= 0 || !planningQueueHasCapacity()) {
            return;
        }
        int remaining = limit;
        Iterable<ServerLevel> levels = onlyLevel == null ? server.getAllLevels() : List.of(onlyLevel);
        for (ServerLevel level : levels) {
            if (remaining <= 0 || !planningQueueHasCapacity()) {
                return;
            }
            LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0) {
                continue;
            }
            List<LegacyActiveWorldgenPlacements.StoredActivePlacement> candidates = store.resumeCandidates(server,
                    level, remaining, touchedChunk);
            for (LegacyActiveWorldgenPlacements.StoredActivePlacement placement : candidates) {
                if (!planningQueueHasCapacity()) {
                    return;
                }
                ActiveResumeResult result = enqueueResumedActive(level, placement);
                if (result == ActiveResumeResult.RESUMED || result == ActiveResumeResult.FAILED) {
                    store.remove(placement.key());
                }
                // Failures do not use up the limit.
                if (result == ActiveResumeResult.RESUMED && --remaining <= 0) {
                    return;
                }
            }
        }
    }

    private static ActiveResumeResult enqueueResumedActive(
            ServerLevel level,
            LegacyActiveWorldgenPlacements.StoredActivePlacement stored
    ) {
        synchronized (LOCK) {
            if (PENDING.containsKey(stored.key())) {
                return ActiveResumeResult.RESUMED;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                return ActiveResumeResult.FULL;
            }
        }
        PendingPlacement pending = restoreActivePending(level, stored);
        if (pending == null) {
            recordActiveResumeFailed(stored.key());
            addRecent(new RecentPlacement(stored.key().structureId(), stored.key().dimension(), stored.key().origin(),
                    stored.key().transform().serializedName(), "active-resume-failed"));
            return ActiveResumeResult.FAILED;
        }
        // The restore runs outside the lock, so the queue is checked again before inserting
        synchronized (LOCK) {
            if (PENDING.containsKey(stored.key())) {
                return ActiveResumeResult.RESUMED;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                return ActiveResumeResult.FULL;
            }
            PENDING.put(stored.key(), pending);
            activeResumed++;
            addRecent(new RecentPlacement(stored.key().structureId(), stored.key().dimension(), stored.key().origin(),
                    stored.key().transform().serializedName(), "active-resumed"));
        }
        if (shouldLogPlacementDetails(stored.key())) {
            RecurrentComplex.LOGGER.debug("Resumed active phased legacy RC {} structure '{}' at {} into deferred placement queue (transform={}, activeSteps={})",
                    LegacyGenerationTypes.displayName(stored.key().generationType()), stored.key().structureId(),
                    stored.key().origin().toShortString(), stored.key().transform().serializedName(),
                    stored.activeSteps());
        }
        return ActiveResumeResult.RESUMED;
    }

    private static PendingPlacement restoreActivePending(
            ServerLevel level,
            LegacyActiveWorldgenPlacements.StoredActivePlacement stored
    ) {
        LegacyConversionReport report = new LegacyConversionReport();
        try {
            LegacyStructure structure = LIBRARY.load(stored.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn("Stored active phased legacy RC worldgen configured unknown structure '{}'",
                        stored.key().structureId());
                return null;
            }
            LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
            LegacyPlacementTarget frameTarget = frameTarget(level, stored.key());
            PhasedLegacyStructurePlacement activePlacement = new PhasedLegacyStructurePlacement(
                    structure,
                    blockCollection,
                    BLOCK_STATE_RESOLVER,
                    frameTarget,
                    stored.key().origin(),
                    LegacyPlacementSettings.compatibility()
                            .withTransform(stored.key().transform())
                            .withGenerationType(stored.key().generationType()),
                    report
            );
            activePlacement.restore(stored.snapshot());
            PendingPlacement pending = new PendingPlacement(stored.key(), stored.estimatedBlocks(), nextEnqueueOrder());
            pending.ageTicks = stored.ageTicks();
            pending.restoreActivePlacement(activePlacement, report, stored.chunkBounds(), stored.activeScriptExpansion(),
                    level.getServer().getTickCount(), stored.activeAgeTicks(), stored.activeLastProgressAgeTicks(),
                    stored.activeWaitingAgeTicks(), stored.activeSteps());
            return pending;
        } catch (IOException | LegacyStructureLoadException exception) {
            RecurrentComplex.LOGGER.warn("Failed to restore active phased legacy RC worldgen structure '{}'",
                    stored.key().structureId(), exception);
            return null;
        } catch (RuntimeException exception) {
            RecurrentComplex.LOGGER.warn("Unexpected active phased legacy RC worldgen restore failure for '{}'",
                    stored.key().structureId(), exception);
            return null;
        }
    }

    private static void resumePlannedPlacements(MinecraftServer server, ServerLevel onlyLevel, ChunkPos touchedChunk,
            int limit, boolean includeUnknown) {
        if (server == null || limit <= 0 || !worldgenAdmissionHasCapacity()) {
            return;
        }
        int remaining = limit;
        Iterable<ServerLevel> levels = onlyLevel == null ? server.getAllLevels() : List.of(onlyLevel);
        for (ServerLevel level : levels) {
            if (remaining <= 0 || !worldgenAdmissionHasCapacity()) {
                return;
            }
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.getIfPresent(level);
            if (store == null || store.count() <= 0) {
                continue;
            }
            List<LegacyPlannedWorldgenPlacements.StoredPlacement> candidates = store.resumeCandidates(server, level,
                    remaining, touchedChunk, includeUnknown);
            for (LegacyPlannedWorldgenPlacements.StoredPlacement placement : candidates) {
                if (!worldgenAdmissionHasCapacity()) {
                    return;
                }
                // A refused resume leaves the entry in the store and moves to the next.
                if (!enqueueResumed(placement.key(), placement.estimatedBlocks())) {
                    continue;
                }
                store.remove(placement.key());
                if (--remaining <= 0) {
                    return;
                }
            }
        }
    }

    private static boolean enqueueResumed(Key key, int estimatedBlocks) {
        // Resumed entries start at age 0 with unknown bounds, which hydration computes later.
        synchronized (LOCK) {
            if (PENDING.containsKey(key)) {
                return true;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                return false;
            }
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(),
                    RCConfig.legacyDecorationMaxPendingPlacements())) {
                return false;
            }
            trimPendingIfNeeded();
            PENDING.put(key, new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder));
            plannedResumed++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "resumed"));
        }
        if (shouldLogPlacementDetails(key)) {
            RecurrentComplex.LOGGER.debug("Resumed planned legacy RC {} structure '{}' at {} into deferred placement queue (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(), key.origin().toShortString(),
                    key.transform().serializedName());
        }
        return true;
    }

    private static void removePending(Key key) {
        synchronized (LOCK) {
            PENDING.remove(key);
        }
    }

    private static long nextEnqueueOrder() {
        synchronized (LOCK) {
            return ++nextEnqueueOrder;
        }
    }

    private static boolean isPending(Key key) {
        synchronized (LOCK) {
            return PENDING.containsKey(key);
        }
    }

    /**
     * Caller must hold LOCK. Drops the oldest entries while 256 or more are queued.
     */
    private static void trimPendingIfNeeded() {
        while (PENDING.size() >= 256) {
            Iterator<PendingPlacement> iterator = PENDING.values().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            PendingPlacement removed = iterator.next();
            iterator.remove();
            if (removed.key().decoration()) {
                decorationDropped++;
            }
            addRecent(new RecentPlacement(removed.key().structureId(), removed.key().dimension(),
                    removed.key().origin(), removed.key().transform().serializedName(), "dropped"));
            RecurrentComplex.LOGGER.warn(
                    "Dropped deferred legacy RC worldgen structure '{}' at {}; pending queue is full",
                    removed.key().structureId(), removed.key().origin().toShortString());
        }
    }

    private static void addRecent(RecentPlacement recent) {
        // Newest at the front; a 13th entry pushes out the oldest.
        synchronized (LOCK) {
            RECENT.addFirst(recent);
            while (RECENT.size() > 12) {
                RECENT.removeLast();
            }
        }
    }

    /**
     * Logs a summary, then writes each entry to a store: active placements to the active store
     * unless they are stale decorations with unloaded chunks, and unstarted ones with known bounds
     * to the planned store. Entries without bounds or level are dropped, complements skipped, and
     * the queue is cleared regardless.
     */
    private static void persistPendingQueueAtStop(MinecraftServer server) {
        QueueStats stats = queueStats(server);
        if (stats.pendingTotal() <= 0) {
            return;
        }
        RecurrentComplex.LOGGER.info(
                "Legacy RC deferred queue still had {}/{} pending placement(s) at server stop: ready={}, waiting={}, unknown={}, activePhased={}, oldestAgeTicks={}, byType={}",
                stats.pendingTotal(), stats.maxPendingTotal(), stats.ready(), stats.waiting(), stats.unknown(),
                stats.activePhased(), stats.oldestAgeTicks(), stats.pendingByType());

        StringBuilder samples = new StringBuilder();
        for (QueueSample sample : stats.samples()) {
            if (!samples.isEmpty()) {
                samples.append("; ");
            }
            samples.append(sample.state()).append(' ')
                    .append(sample.generationType()).append(' ')
                    .append(sample.structureId())
                    .append(" at ").append(sample.origin().toShortString())
                    .append(" in ").append(sample.dimension() == null ? "<unknown>" : sample.dimension().identifier())
                    .append(" age=").append(sample.ageTicks()).append('t');
        }
        if (!samples.isEmpty()) {
            RecurrentComplex.LOGGER.info("Legacy RC deferred queue sample at stop: {}", samples);
        }

        long serverTick = server.getTickCount();
        int activePersisted = 0;
        int activeCapSkipped = 0;
        int activeFailed = 0;
        int activeStopSkipped = 0;
        int parked = 0;
        int ephemeralSkipped = 0;
        for (PendingPlacement pending : pendingSnapshot()) {
            if (pending.activePlacement() != null) {
                if (pending.key().dimension() == null) {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                ServerLevel level = server.getLevel(pending.key().dimension());
                if (level == null) {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                if (!chunksLoaded(level, pending.activeChunkBounds())
                        && shouldSkipStaleActiveDecoration(pending, serverTick)) {
                    activeStopSkipped++;
                    recordActiveDecorationStaleSkip(pending.key(), "stop");
                    continue;
                }
                LegacyActiveWorldgenPlacements.StoredActivePlacement stored =
                        pending.storedActivePlacement(serverTick);
                if (stored == null) {
                    activeFailed++;
                    recordActiveResumeFailed(pending.key());
                    continue;
                }
                LegacyActiveWorldgenPlacements store = LegacyActiveWorldgenPlacements.get(level);
                if (store.add(stored, RCConfig.legacyWorldgenMaxStoredActivePlacements())) {
                    activePersisted++;
                    recordActivePlanned(1);
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                            pending.key().origin(), pending.key().transform().serializedName(),
                            "active-planned"));
                } else {
                    activeCapSkipped++;
                    long skipped = recordActiveResumeCapSkip(pending.key());
                    if (shouldLogPressureSkip(skipped)) {
                        RecurrentComplex.LOGGER.warn(
                                "Skipped active phased legacy RC {} structure '{}' at {}: active-placement store is full ({}/{})",
                                LegacyGenerationTypes.displayName(pending.key().generationType()),
                                pending.key().structureId(),
                                pending.key().origin().toShortString(),
                                store.count(), RCConfig.legacyWorldgenMaxStoredActivePlacements());
                    }
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                            pending.key().origin(), pending.key().transform().serializedName(),
                            "active-resume-cap-skip"));
                }
                continue;
            }
            ChunkBounds bounds = pending.knownChunkBounds();
            if (bounds == null || pending.key().dimension() == null) {
                continue;
            }
            ServerLevel level = server.getLevel(pending.key().dimension());
            if (level == null) {
                continue;
            }
            if (!shouldPersistPlannedPlacement(pending.key())) {
                if (pending.key().complementTask()) {
                    addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                            pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
                } else {
                    recordDecorationStaleSkip(pending.key());
                }
                ephemeralSkipped++;
                continue;
            }
            LegacyPlannedWorldgenPlacements store = LegacyPlannedWorldgenPlacements.get(level);
            LegacyPlannedWorldgenPlacements.StoredPlacement stored =
                    LegacyPlannedWorldgenPlacements.StoredPlacement.from(pending.key(), pending.estimatedBlocks(),
                            bounds, pending.ageTicks());
            if (store.add(stored, RCConfig.legacyWorldgenMaxStoredPlacements())) {
                parked++;
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                        pending.key().origin(), pending.key().transform().serializedName(), "planned"));
            } else {
                // Shutdown uses plain add, with no priority eviction.
                recordPlannedCapSkip(pending.key());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                        pending.key().origin(), pending.key().transform().serializedName(), "planned-cap-skip"));
            }
        }
        synchronized (LOCK) {
            PENDING.clear();
        }
        recordPlannedPark(PlannedParkSource.SHUTDOWN, parked);
        if (parked > 0) {
            RecurrentComplex.LOGGER.info(
                    "Persisted {} not-yet-started legacy RC deferred placement(s) as planned worldgen before server stop",
                    parked);
        }
        if (ephemeralSkipped > 0) {
            RecurrentComplex.LOGGER.info(
                    "Skipped {} non-persistable deferred placement(s) instead of persisting them before server stop",
                    ephemeralSkipped);
        }
        if (activePersisted > 0) {
            RecurrentComplex.LOGGER.info(
                    "Persisted {} active phased legacy RC placement(s) for resume before server stop",
                    activePersisted);
        }
        if (activeStopSkipped > 0) {
            RecurrentComplex.LOGGER.info(
                    "Skipped {} stale active phased legacy RC decoration placement(s) instead of persisting them before server stop",
                    activeStopSkipped);
        }
        if (activeCapSkipped > 0 || activeFailed > 0) {
            RecurrentComplex.LOGGER.warn(
                    "Could not persist {} active phased legacy RC placement(s) before server stop (capSkipped={}, failed={})",
                    activeCapSkipped + activeFailed, activeCapSkipped, activeFailed);
        }
    }

    /**
     * Caller must hold LOCK; counts by walking the whole map.
     */
    private static int decorationPendingCountLocked() {
        int count = 0;
        for (PendingPlacement pending : PENDING.values()) {
            if (pending.key().decoration()) {
                count++;
            }
        }
        return count;
    }

    private static String displayGenerationType(Key key) {
        return LegacyGenerationTypes.displayName(key.generationType());
    }

    private static void recordNaturalAccepted(Key key) {
        // Complement tasks and non-natural types are not counted as acceptances.
        if (key == null || !"natural".equals(key.generationType()) || key.complementTask()) {
            return;
        }

        RCNaturalStructureStats.recordAccepted(key.structureId());
    }

    private static void recordNaturalPlaced(Key key) {
        // Unlike acceptance, complement slices count here too.
        if (key == null || !"natural".equals(key.generationType())) {
            return;
        }

        RCNaturalStructureStats.recordPlaced(key.structureId());
    }

    private static boolean shouldLogPlacementDetails(Key key) {
        // Non-decoration roots always log; decorations and children only with verbose logging.
        if (!key.decoration() && !key.scriptChild()) {
            return true;
        }

        return RCConfig.legacyDecorationVerboseLogging();
    }

    private static void recordScriptChildWork(Key key, long tick) {
        if (key.scriptChild()) {
            lastScriptChildPlacementTick = tick;
        }
    }

    /**
     * Hidden child markers and quiet entries go to debug only with verbose logging; everything
     * else warns, with missing items, missing entities and unresolved NBT rate-limited per kind
     * and id.
     */
    private static void logReportEntries(Key key, LegacyConversionReport report) {
        for (LegacyConversionReport.Entry entry : report.entries()) {
            if (!shouldLogChildReportEntry(key.scriptDepth(), entry)) {
                if (RCConfig.legacyDecorationVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug("Legacy deferred child worldgen conversion {} {}: {}",
                            entry.kind(), entry.id(), entry.details());
                }
            } else if (isQuietDeferredReportEntry(entry)) {
                if (RCConfig.legacyDecorationVerboseLogging()) {
                    RecurrentComplex.LOGGER.debug("Legacy deferred child worldgen conversion {} {}: {}",
                            entry.kind(), entry.id(), entry.details());
                }
            } else {
                DeferredWarningLogMode mode = deferredReportWarningLogMode(entry);
                if (mode == DeferredWarningLogMode.LOG) {
                    RecurrentComplex.LOGGER.warn("Legacy deferred worldgen conversion {} {}: {}",
                            entry.kind(), entry.id(), entry.details());
                } else if (mode == DeferredWarningLogMode.SUPPRESS_NOTICE) {
                    RecurrentComplex.LOGGER.warn(
                            "Further legacy deferred worldgen conversion {} warnings for '{}' are suppressed this session; use /rc check, /rc audit, or /rc missing dump for full details",
                            entry.kind(), entry.id());
                }
            }
        }
    }

    static DeferredWarningLogMode deferredReportWarningLogModeForTests(LegacyConversionReport.Entry entry) {
        return deferredReportWarningLogMode(entry);
    }

    private static DeferredWarningLogMode deferredReportWarningLogMode(LegacyConversionReport.Entry entry) {
        // The first three occurrences log, the fourth prints a suppression notice, and later ones
        // are silent.
        if (!rateLimitsDeferredReportWarning(entry)) {
            return DeferredWarningLogMode.LOG;
        }

        DeferredReportWarningKey key = new DeferredReportWarningKey(entry.kind(), entry.id());
        synchronized (LOCK) {
            int count = DEFERRED_REPORT_WARNING_COUNTS.merge(key, 1, Integer::sum);
            if (count <= 3) {
                return DeferredWarningLogMode.LOG;
            }

            if (count == 4) {
                return DeferredWarningLogMode.SUPPRESS_NOTICE;
            }

            return DeferredWarningLogMode.SUPPRESS;
        }
    }

    private static boolean rateLimitsDeferredReportWarning(LegacyConversionReport.Entry entry) {
        if (entry == null) {
            return false;
        }

        return entry.kind() == LegacyConversionReport.Kind.MISSING_ITEM
                || entry.kind() == LegacyConversionReport.Kind.MISSING_ENTITY
                || entry.kind() == LegacyConversionReport.Kind.UNRESOLVED_NBT;
    }

    static boolean isQuietDeferredReportEntryForTests(LegacyConversionReport.Entry entry) {
        return isQuietDeferredReportEntry(entry);
    }

    private static boolean isQuietDeferredReportEntry(LegacyConversionReport.Entry entry) {
        // Reserved internal markers and block mapping entries are not logged as warnings.
        return LegacyConversionReport.isQuietReservedInternalMarker(entry)
                || entry.kind() == LegacyConversionReport.Kind.MISSING_BLOCK
                || entry.kind() == LegacyConversionReport.Kind.BLOCK_REPLACEMENT;
    }

    private static void recordProcessedDecoration(Key key, ProcessResult result) {
        if (!key.decoration()) {
            return;
        }

        synchronized (LOCK) {
            if (result == ProcessResult.PLACED) {
                decorationPlaced++;
            } else if (result == ProcessResult.SKIPPED) {
                decorationSkipped++;
            }
        }
    }

    static boolean shouldPersistPlannedPlacement(Key key) {
        // Everything except complement tasks and null can go to the planned store.
        return key != null && !key.complementTask();
    }

    static boolean shouldSkipStaleActiveDecoration(Key key, int waitingAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, false, waitingAgeTicks);
    }

    static boolean shouldSkipStaleActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks) {
        // Every condition must hold: a root decoration, not a complement, with no pending script
        // expansion, stale for at least 2400 ticks.
        return key != null
                && key.decoration()
                && !key.scriptChild()
                && !key.complementTask()
                && !activeScriptExpansion
                && staleAgeTicks >= activeDecorationStaleThresholdTicks();
    }

    private static boolean shouldPruneStoredActiveDecoration(
            MinecraftServer server, LegacyActiveWorldgenPlacements.StoredActivePlacement placement) {
        if (placement == null) {
            return false;
        }
        ChunkBounds bounds = placement.chunkBounds();
        boolean chunksLoaded = bounds != null
                && chunksLoaded(server, placement.key().dimension(), bounds);
        int staleAgeTicks = effectiveActiveStaleAgeTicks(placement.activeWaitingAgeTicks(),
                placement.activeLastProgressAgeTicks());
        return shouldPruneStoredActiveDecoration(placement.key(), placement.activeScriptExpansion(), staleAgeTicks,
                chunksLoaded);
    }

    private static boolean shouldPruneStoredActiveDecoration(
            Key key, boolean activeScriptExpansion, int staleAgeTicks, boolean chunksLoaded) {
        // Stored ones are pruned only while their chunks are unloaded.
        return !chunksLoaded && shouldSkipStaleActiveDecoration(key, activeScriptExpansion, staleAgeTicks);
    }

    static int effectiveActiveStaleAgeTicks(int waitingAgeTicks, int lastProgressAgeTicks) {
        // Waiting 300 and last progress 2500 give 2500; a -1 progress age counts as 0.
        return Math.max(Math.max(0, waitingAgeTicks), Math.max(0, lastProgressAgeTicks));
    }

    static int activeDecorationStaleThresholdTicks() {
        return 2400;
    }

    private static boolean shouldSkipStaleActiveDecoration(PendingPlacement pending, long tick) {
        return shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(),
                pending.activeStaleAgeTicks(tick));
    }

    private static void recordActiveDecorationStaleSkip(Key key, String source) {
        synchronized (LOCK) {
            activeDecorationStaleSkipped++;
            if ("stop".equals(source)) {
                activeDecorationStopSkipped++;
            }
        }

        if (key != null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "active-decoration-stale-skip"));
        }
    }

    private static ProcessResult skipStaleActiveDecoration(PendingPlacement pending, long tick) {
        recordActiveDecorationStaleSkip(pending.key(), "process");
        if (shouldLogPlacementDetails(pending.key())) {
            RecurrentComplex.LOGGER.debug(
                    "Skipped stale active phased legacy RC decoration '{}' at {} after waiting {} tick(s) for unloaded chunks",
                    pending.key().structureId(), pending.key().origin().toShortString(),
                    pending.activeStaleAgeTicks(tick));
        }
        return ProcessResult.SKIPPED;
    }

    private static void recordDecorationStaleSkip(Key key) {
        // The counter is for decorations only, but any key gets a recent entry.
        if (key != null && key.decoration()) {
            synchronized (LOCK) {
                decorationStaleSkipped++;
            }
        }

        if (key != null) {
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "decoration-stale-skip"));
        }
    }

    private static long recordPlannedCapSkip(Key key) {
        // Returns the new total so the caller can throttle its log.
        synchronized (LOCK) {
            plannedCapSkipped++;
            if (key != null) {
                plannedCapSkippedByType.merge(displayGenerationType(key), 1L, Long::sum);
            }
            return plannedCapSkipped;
        }
    }

    private static void recordPlannedPriorityEviction(Key evicted, Key incoming, int storeCount, int cap) {
        // Throttles on the total of evictions across all types.
        long evictedCount;
        synchronized (LOCK) {
            if (evicted != null) {
                plannedPriorityEvictedByType.merge(displayGenerationType(evicted), 1L, Long::sum);
            }
            evictedCount = plannedPriorityEvictedByType.values().stream().mapToLong(Long::longValue).sum();
        }

        if (evicted != null) {
            addRecent(new RecentPlacement(evicted.structureId(), evicted.dimension(), evicted.origin(),
                    evicted.transform().serializedName(), "planned-priority-evicted"));
        }
        if (evicted != null && incoming != null && shouldLogPressureSkip(evictedCount)) {
            RecurrentComplex.LOGGER.warn(
                    "Evicted parked legacy RC {} structure '{}' at {} to park accepted {} structure '{}' at {}; planned-placement store remains full ({}/{})",
                    displayGenerationType(evicted), evicted.structureId(), evicted.origin().toShortString(),
                    displayGenerationType(incoming), incoming.structureId(), incoming.origin().toShortString(),
                    storeCount, cap);
        }
    }

    private static long recordLedgerAdmissionSkipped(Key key) {
        synchronized (LOCK) {
            ledgerAdmissionSkipped++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "ledger-admission-skip"));
            return ledgerAdmissionSkipped;
        }
    }

    private static long recordActiveResumeCapSkip(Key key) {
        synchronized (LOCK) {
            activeResumeCapSkipped++;
            return activeResumeCapSkipped;
        }
    }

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

    private static void recordActiveWaiting(PendingPlacement pending, long tick) {
        // Counts and logs only the first report of each waiting period.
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
        // Once per waiting period, after 600 ticks.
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

    private static void recordActiveProgress(PendingPlacement pending, long tick, PhasedLegacyStructurePlacement.StepResult step) {
        // Adds a recent entry at most every 200 ticks of progress.
        if (!pending.recordActiveProgress(tick, step.steps(), step.workDone())) {
            return;
        }
        addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "active-progress"));
    }

}

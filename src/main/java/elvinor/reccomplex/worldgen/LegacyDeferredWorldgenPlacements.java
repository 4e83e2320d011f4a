package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyScriptedStructurePlacer;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements
{
    /**
     * Counts of repeated deferred report warnings are keyed by both kind and id, so the per-key
     * warning limit applies to each pair separately.
     */
    private record DeferredReportWarningKey(LegacyConversionReport.Kind kind, String id)
    {
    }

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
         * Newly added to the live queue.
         */
        QUEUED,
        /**
         * The key was already in the live queue, so the placement still goes ahead.
         */
        ALREADY_PENDING,
        /**
         * The live queue refused the entry because of capacity limits.
         */
        PRESSURE
    }

    /** Why a placement is being parked in the planned store. */
    private enum PlannedParkSource
    {
        ADMISSION,
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    /** Chunk touched by a deferred placement in one dimension. */
    private record ChunkHint(String dimensionId, int chunkX, int chunkZ)
    {
    }

    /** Chunk bounds touched by a deferred placement, inclusive. */
    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        /** Returns how many chunk positions these bounds cover. */
        public int chunkCount()
        {
            // Bounds are inclusive on both ends, so minChunkX=0, maxChunkX=2, minChunkZ=0,
            // maxChunkZ=2 gives 3 * 3 = 9 chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    /** Recently queued or processed placement, kept for diagnostics. */
    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status)
    {
    }

    /** Natural placement awaiting server-thread ledger admission. */
    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds)
    {
    }
    /**
     * Guards PENDING, LEDGER_ADMISSIONS, RECENT and the counters changed alongside them; the queue
     * and admission checks read sizes and then insert under this lock so a cap cannot be overshot
     * between the check and the put.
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
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);
    /**
     * LinkedHashMap keeps entries in insertion order, which matches the enqueue order handed out
     * by nextEnqueueOrder.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    /** Chunks touched by deferred placements, used as wake hints. */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();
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
    private static long villagePlanningPressureSkipped;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long plannedResumed;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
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
    /**
     * Long.MIN_VALUE marks that no script child has been placed yet.
     */
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    private static long nextEnqueueOrder;
    /** Cached backlog counts for the performance HUD and operator diagnostics. */
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * These watchdog fields are volatile so writes made on the server thread are visible to other
     * threads without taking LOCK.
     */
    private static volatile MinecraftServer watchedServer;
    private static volatile long lastServerTickNanos = System.nanoTime();
    private static volatile long lastServerTickCount;
    private static volatile long lastWatchdogDumpNanos;
    private static volatile boolean watchdogStarted;

    /**
     * Static-only holder; never instantiated.
     */
    private LegacyDeferredWorldgenPlacements()
    {
    }

    /** Queues a source-derived structure for server-thread placement. */
    public static boolean enqueue(ResourceKey<Level> dimension, String structureId, BlockPos origin)
    {
        // The overloads fill in defaults step by step: no transform, "natural" generation type,
        // zero estimated blocks, then unknown chunk bounds.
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
        // origin.immutable() keeps a caller's mutable BlockPos from changing the key after it is
        // stored, and a null transform becomes NONE so equal placements map to the same key.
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
        // This overload has no level, so a full admission buffer falls back to planLedgerEntry
        // with a null fallback ledger rather than a per-level store.
        return requestNaturalLedger(null, null, RCConfig.legacyWorldgenMaxGenerationLedgerEntries(), dimension,
                structureId, origin, transform, estimatedBlocks, chunkBounds);
    }

    static boolean requestNaturalLedger(ServerLevel level, String structureId, BlockPos origin, LegacyPlacementTransform transform,
                                        int estimatedBlocks, ChunkBounds chunkBounds)
    {
        // Without a level there is no dimension or planned store, so the request is refused before
        // anything is queued.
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
        // With chunk complements disabled the ledger is bypassed. A level allows parking in the
        // planned store under pressure; without one only a plain enqueue is possible. Neither
        // branch runs the validation below.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled())
        {
            if (level != null)
                return enqueueOrPark(level, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
            return enqueue(dimension, structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
        }
        // The ledger needs an id, an origin and known chunk bounds. Any of them missing is
        // rejected outright and counts neither as accepted nor as skipped.
        if (structureId == null || structureId.isBlank() || origin == null || chunkBounds == null)
            return false;
        Key key = new Key(dimension, structureId, origin.immutable(),
                transform == null ? LegacyPlacementTransform.NONE : transform,
                "natural", 0, 0L, Set.of(), List.of());
        // Negative estimates are clamped to zero.
        LedgerAdmission admission = new LedgerAdmission(key, Math.max(0, estimatedBlocks), chunkBounds);
        boolean bufferFull = false;
        int pendingAdmissions = 0;
        int admissionCap = 0;
        boolean accepted = false;
        synchronized (LOCK)
        {
            // A duplicate admission request reports success without counting or logging again.
            // This differs from enqueue(Key, ...), which returns false for a duplicate.
            if (LEDGER_ADMISSIONS.containsKey(key))
                return true;
            admissionCap = RCConfig.legacyWorldgenMaxPendingLedgerAdmissions();
            pendingAdmissions = LEDGER_ADMISSIONS.size();
            // A cap of zero or less treats the buffer as always full, so every request goes
            // straight to planLedgerEntry.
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
        // Accepted bookkeeping runs outside LOCK, after the admission is already visible in
        // LEDGER_ADMISSIONS.
        if (accepted)
        {
            recordNaturalAccepted(key);
            return true;
        }
        if (bufferFull)
        {
            // Reached only when the admission buffer was full. A level stores into its own ledger;
            // otherwise the fallback ledger and cap passed in are used.
            boolean stored = level != null ? planLedgerEntry(level, key, admission.estimatedBlocks(), admission.chunkBounds())
                    : planLedgerEntry(fallbackLedger, fallbackLedgerCap, key, admission.estimatedBlocks(), admission.chunkBounds());
            if (stored)
            {
                recordNaturalAccepted(key);
                return true;
            }
        }
        // The only way here is a full buffer whose ledger store also refused the entry, which is
        // why the log reports full pending admissions.
        long skipped = recordLedgerAdmissionSkipped(key);
        if (shouldLogPressureSkip(skipped))
            RecurrentComplex.LOGGER.debug("Skipped legacy RC natural ledger admission for '{}' at {}: pending admissions are full ({}/{})",
                    structureId, origin.toShortString(), pendingAdmissions, admissionCap);
        return false;
    }

    private static boolean enqueue(Key key, int estimatedBlocks)
    {
        return enqueue(key, estimatedBlocks, null);
    }

    private static boolean enqueue(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        synchronized (LOCK)
        {
            // Already-pending keys return false, so callers cannot tell a duplicate apart from a
            // pressure skip here.
            if (PENDING.containsKey(key))
                return false;
            // The global pending cap is checked first, so a decoration refused for overall
            // pressure counts in planningPressureSkipped, not decorationPressureSkipped.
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
            // Trimming runs only after both capacity checks pass, so a refused request never
            // changes the queue.
            trimPendingIfNeeded();
            // Pre-increment makes the first order 1 and keeps each order unique while LOCK is
            // held.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder);
            // Bounds may be null here; this happens when the caller did not know them.
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration())
                decorationQueued++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), "queued"));
        }
        // Accepted bookkeeping and logging run outside LOCK to keep the critical section short.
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
        // Background admissions do not get interactive priority.
        return enqueueOrPark(level, structureId, origin, transform, generationType, estimatedBlocks, knownChunkBounds,
                false);
    }

    /** Explicit user-initiated single placement must not compete behind background village/decoration parks. */
    static boolean enqueueExplicitOrPark(ServerLevel level, String structureId, BlockPos origin,
                                         LegacyPlacementTransform transform, String generationType,
                                         int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        // Same path as enqueueOrPark, but with interactive priority set both for the queue attempt
        // and for the parked entry.
        return enqueueOrPark(level, structureId, origin, transform, generationType, estimatedBlocks, knownChunkBounds,
                true);
    }

    private static boolean enqueueOrPark(ServerLevel level, String structureId, BlockPos origin,
                                         LegacyPlacementTransform transform, String generationType, int estimatedBlocks,
                                         ChunkBounds knownChunkBounds, boolean interactivePriority)
    {
        // Invalid input is refused before a Key is built or the planned store is looked up.
        if (level == null || structureId == null || structureId.isBlank() || origin == null)
            return false;
        Key key = new Key(level.dimension(), structureId, origin.immutable(),
                transform == null ? LegacyPlacementTransform.NONE : transform,
                generationType, 0, 0L, Set.of(), List.of());
        // The planned store belongs to this level, so parked entries stay in the placement's own
        // dimension.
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
        // A key that is already pending counts as success, because the placement will still run.
        QueueAttempt attempt = tryEnqueueRootWorldgen(key, estimatedBlocks, knownChunkBounds, interactivePriority);
        if (attempt == QueueAttempt.QUEUED || attempt == QueueAttempt.ALREADY_PENDING)
            return true;
        // Without a store the only outcome of pressure is dropping the placement.
        if (store == null)
            return false;
        // Parking needs known chunk bounds. Under pressure, a placement with unknown bounds is
        // dropped rather than parked.
        if (knownChunkBounds == null)
            return false;
        // The parked entry still takes a fresh enqueue order and keeps the interactive flag, even
        // though it never entered PENDING.
        PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, nextEnqueueOrder(), interactivePriority);
        pending.cacheChunkBounds(knownChunkBounds);
        ProcessResult result = parkPendingInStore(pending, knownChunkBounds, store, cap, reason, PlannedParkSource.ADMISSION);
        // Only PLANNED counts as acceptance. Every other result, including SKIPPED, returns false
        // without recording the placement.
        if (result == ProcessResult.PLANNED)
        {
            recordNaturalAccepted(key);
            return true;
        }
        return false;
    }

    private static QueueAttempt tryEnqueueRootWorldgen(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds)
    {
        return tryEnqueueRootWorldgen(key, estimatedBlocks, knownChunkBounds, false);
    }

}

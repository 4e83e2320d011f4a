package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {
    /**
     * LOCK guards every mutable collection and counter below. The volatile watchdog fields are
     * read without it.
     */
    private static final Object LOCK = new Object();
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();
    private static final Map<DeferredReportWarningKey, Integer> DEFERRED_REPORT_WARNING_COUNTS = new HashMap<>();

    private static long decorationQueued;
    private static long decorationPlaced;
    private static long decorationRejected;
    private static long decorationPressureSkipped;
    private static long decorationSkipped;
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
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;
    private static long nextEnqueueOrder;
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;

    private static volatile MinecraftServer watchedServer;
    private static volatile long lastServerTickNanos = System.nanoTime();
    private static volatile long lastServerTickCount;
    private static volatile long lastWatchdogDumpNanos;
    private static volatile boolean watchdogStarted;

    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    private enum PlannedParkSource {
        ADMISSION,
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            // A null list becomes empty, and the copy keeps later changes by the caller out of
            // this record.
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream().filter(thread -> thread.name().startsWith("Worker-Main-")).toList();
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
            // Long.MIN_VALUE marks "never happened yet" for these tick and order markers.
            lastScriptChildPlacementTick = Long.MIN_VALUE;
            lastStaleParkSweepOrder = Long.MIN_VALUE;
            lastActiveWaitSweepOrder = Long.MIN_VALUE;
            nextEnqueueOrder = 0L;
            cachedReadyBacklog = 0;
            cachedActiveBacklog = 0;
        }
        // The spacing state is cleared after LOCK is released, so the two locks are never held
        // together. The watchdog thread, watchedServer and the heartbeat fields are left
        // untouched.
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
            // Negative inputs are clamped to zero, so these counters never decrease.
            activeDecorationSweepInspections += Math.max(0, inspected);
            activeDecorationSweepSkipped += Math.max(0, skipped);
            activeDecorationStopSkipped += Math.max(0, stopSkipped);
        }
    }

    static boolean enqueueKnownBoundsForTests(Key key, int estimatedBlocks, int ageTicks, ChunkBounds chunkBounds) {
        synchronized (LOCK) {
            // A duplicate key returns false and leaves the existing entry and its enqueue order
            // unchanged.
            if (PENDING.containsKey(key)) {
                return false;
            }
            // The pre-increment makes the first enqueue order 1, so 0 is never a real order.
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

    static int sweepStalePendingPlacementsForTests(LegacyPlannedWorldgenPlacements store, int cap) {
        int parked = 0;
        // This iterates a snapshot, so entries can be removed from PENDING during the loop. Only
        // PLANNED or SKIPPED results remove the entry and count as parked. Any other result leaves
        // it pending.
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
        // floorDiv rounds toward negative infinity, so negative block coordinates map to the right
        // chunk. For origin x = -20 and an output width of 40, minChunkX = floorDiv(-20, 16) = -2
        // and maxChunkX = floorDiv(19, 16) = 1.
        int minChunkX = Math.floorDiv(origin.getX(), 16);
        int minChunkZ = Math.floorDiv(origin.getZ(), 16);
        // The -1 turns the width, which is a count, into the last occupied block. Without it, a
        // footprint ending exactly on a chunk edge would reach one chunk too far.
        int maxChunkX = Math.floorDiv(origin.getX() + transform.outputWidth(blockCollection.width(), blockCollection.length()) - 1, 16);
        int maxChunkZ = Math.floorDiv(origin.getZ() + transform.outputLength(blockCollection.width(), blockCollection.length()) - 1, 16);
        return new ChunkBounds(minChunkX, minChunkZ, maxChunkX, maxChunkZ);
    }

    /**
     * These volatile fields are written on the server thread and read by the watchdog without
     * LOCK. A null server records tick count 0.
     */
    private static void heartbeat(MinecraftServer server) {
        watchedServer = server;
        lastServerTickNanos = System.nanoTime();
        lastServerTickCount = server == null ? 0L : server.getTickCount();
    }

    private static void ensureWatchdogStarted() {
        // This is double-checked locking on the volatile flag. At most one watchdog thread is ever
        // started, and clearForTests does not reset the flag. The thread is started outside LOCK,
        // and it is a daemon so it cannot keep the JVM alive.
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

    private static void runWatchdog() {
        while (true) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop exits. Interruption is the only way
                // this thread stops.
                Thread.currentThread().interrupt();
                return;
            }
            MinecraftServer server = watchedServer;
            // Config is re-read every second, so changing the diagnostics setting takes effect
            // without a restart.
            if (server == null || !RCConfig.legacyWorldgenFreezeDiagnosticsEnabled()) {
                continue;
            }

            long now = System.nanoTime();
            long thresholdMs = RCConfig.legacyWorldgenFreezeDiagnosticsThresholdMs();
            if (!shouldEmitFreezeDiagnostic(now, lastServerTickNanos, lastWatchdogDumpNanos, thresholdMs)) {
                continue;
            }

            QueueStats stats = queueStats(server);
            WatchdogThreads threads = captureRelevantThreadStacks();
            // The dump timestamp is set before the suppression checks, so a paused or idle stall
            // also uses up the rate-limit window, and suppressed stalls are counted at most once
            // per window.
            lastWatchdogDumpNanos = now;
            // The pause check runs before the idle check, so a paused singleplayer world is
            // counted as pause-suppressed even when the queues still hold work.
            if (shouldSuppressPausedWatchdog(isPausedIntegratedServer(server), threads)) {
                recordPauseSuppressedWatchdogStall();
                continue;
            }
            if (shouldSuppressIdleWatchdog(stats.ready(), stats.activeLoaded(), threads)) {
                recordSuppressedWatchdogStall();
                continue;
            }
            recordEmittedWatchdogStall();
            logFreezeDiagnostic(server, stats, threads, now - lastServerTickNanos);
        }
    }

    static boolean shouldEmitFreezeDiagnostic(long nowNanos, long lastTickNanos, long lastDumpNanos, long thresholdMillis) {
        // A tick time of zero or less means no heartbeat has been recorded. A threshold of zero or
        // less turns the diagnostic off.
        if (lastTickNanos <= 0L || thresholdMillis <= 0L) {
            return false;
        }
        long thresholdNanos = thresholdMillis * 1_000_000L;
        if (nowNanos - lastTickNanos < thresholdNanos) {
            return false;
        }
        // Dumps are rate-limited to three thresholds apart. With a 5000 ms threshold, a dump fires
        // once the tick heartbeat is 5 s old and repeats no sooner than 15 s after the previous
        // dump. A last-dump value of zero or less means no dump has happened yet.
        return lastDumpNanos <= 0L || nowNanos - lastDumpNanos >= thresholdNanos * 3L;
    }

    static boolean shouldSuppressIdleWatchdog(int ready, int activeLoaded, WatchdogThreads threads) {
        return ready <= 0
            && activeLoaded <= 0
            && isServerThreadIdleWait(threads.serverThread())
            && workerThreadsIdle(threads.workerThreads());
    }

    static boolean shouldSuppressPausedWatchdog(boolean integratedServerPaused, WatchdogThreads threads) {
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
        // The class is matched by its exact name string, so subclasses are not treated as paused
        // and no compile-time reference to the client-only class is needed.
        if (server == null || !"net.minecraft.client.server.IntegratedServer".equals(className)) {
            return false;
        }
        // Names are tried in this order, and the first one declared as a boolean field decides the
        // result. A missing field moves on to the next name. Any other reflective or runtime
        // failure ends the lookup with false. Only fields declared on the runtime class itself are
        // searched.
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

    static boolean isServerThreadIdleWait(WatchdogThread thread) {
        // An unknown server thread never counts as idle, so missing stack data never suppresses a
        // dump.
        if (thread == null) {
            return false;
        }
        List<String> frames = thread.frames();
        // A frame in waitUntilNextTick is enough on its own. Otherwise all three patterns below
        // must appear together before the thread counts as idle.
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
        // An empty list counts as idle. Only threads with the worker name prefix are checked, and
        // any state other than WAITING or TIMED_WAITING, including BLOCKED, counts as busy.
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

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Both ends are inclusive. Chunks -2..1 by 0..0 give 4 * 1 = 4 chunks.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }
}

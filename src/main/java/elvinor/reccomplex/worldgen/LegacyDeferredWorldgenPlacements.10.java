package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {
    private static final Object LOCK = new Object();
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static final ArrayDeque<RecentPlacement> RECENT = new ArrayDeque<>();
    private static final Map<DeferredReportWarningKey, Integer> DEFERRED_REPORT_WARNING_COUNTS = new HashMap<>();
    private static long decorationPlaced;
    private static long decorationSkipped;
    private static long decorationDropped;
    private static long plannedCapSkipped;
    private static final Map<String, Long> plannedCapSkippedByType = new HashMap<>();
    private static final Map<String, Long> plannedPriorityEvictedByType = new HashMap<>();
    private static long activeResumeCapSkipped;
    private static long ledgerAdmissionSkipped;
    private static long decorationStaleSkipped;
    private static long activeDecorationStaleSkipped;
    private static long activeDecorationStopSkipped;
    /**
     * Long.MIN_VALUE marks that no script child has been placed yet.
     */
    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;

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

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Both ends are inclusive. For example, 0..2 on both axes gives 3 * 3 = 9 chunks.
            // Inverted bounds give zero or a negative count.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
            String status) {
    }

    public record QueueSample(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
            String generationType, int ageTicks, int estimatedBlocks, ChunkBounds chunkBounds, String state,
            int activeSteps, int activeLastProgressAgeTicks, int activeWaitingAgeTicks, int activeStaleAgeTicks) {
    }

    private static void trimPendingIfNeeded() {
        // Evicts the oldest entries first, because LinkedHashMap iterates in insertion order. It
        // stops at 255 so the caller's insert lands at no more than 256. This method reads and
        // removes from PENDING without taking LOCK itself.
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
        synchronized (LOCK) {
            // Newest entries go first, and the deque is cut back to the 12 most recent.
            RECENT.addFirst(recent);
            while (RECENT.size() > 12) {
                RECENT.removeLast();
            }
        }
    }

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
        // Iterates over a snapshot so the stores can be filled while PENDING stays intact. PENDING
        // is cleared only after every entry has been routed.
        for (PendingPlacement pending : pendingSnapshot()) {
            // Entries that have already started phased work go to the active store. Entries that
            // have not started go to the planned store below.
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
                // A stale decoration is dropped only when its chunks are also unloaded. A loaded
                // area keeps it, whatever its age.
                if (!chunksLoaded(level, pending.activeChunkBounds())
                        && shouldSkipStaleActiveDecoration(pending, serverTick)) {
                    activeStopSkipped++;
                    recordActiveDecorationStaleSkip(pending.key(), "stop");
                    continue;
                }
                LegacyActiveWorldgenPlacements.StoredActivePlacement stored =
                        pending.storedActivePlacement(serverTick);
                // A null snapshot means this entry cannot be resumed, so it is counted as failed
                // rather than cap-skipped.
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
                    // The returned total decides whether this skip is logged, so warnings are
                    // thinned under sustained pressure.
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
            // Entries with no known chunk bounds, no dimension or no loaded level are neither
            // counted nor logged. They are lost when PENDING is cleared below.
            if (bounds == null || pending.key().dimension() == null) {
                continue;
            }
            ServerLevel level = server.getLevel(pending.key().dimension());
            if (level == null) {
                continue;
            }
            // Complement tasks are never written to the planned store. They are only noted in the
            // recent list as waiting.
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
                recordPlannedCapSkip(pending.key());
                addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(),
                        pending.key().origin(), pending.key().transform().serializedName(), "planned-cap-skip"));
            }
        }
        // Clearing happens last, so anything not routed above is discarded rather than carried
        // over.
        synchronized (LOCK) {
            PENDING.clear();
        }
        // Called even when nothing was parked, so the shutdown source is recorded with a zero
        // count.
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
     * Reads PENDING without taking LOCK.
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
        // Complement tasks are not counted as accepted, yet recordNaturalPlaced still counts them
        // when placed.
        if (key == null || !"natural".equals(key.generationType()) || key.complementTask()) {
            return;
        }

        RCNaturalStructureStats.recordAccepted(key.structureId());
    }

    private static void recordNaturalPlaced(Key key) {
        if (key == null || !"natural".equals(key.generationType())) {
            return;
        }

        RCNaturalStructureStats.recordPlaced(key.structureId());
    }

    private static boolean shouldLogPlacementDetails(Key key) {
        // Ordinary structures always log details. Decorations and script children log only with
        // verbose decoration logging enabled.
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

    private static void logReportEntries(Key key, LegacyConversionReport report) {
        for (LegacyConversionReport.Entry entry : report.entries()) {
            // Entries filtered out for this script depth, and quiet entries, appear only as debug
            // lines with verbose logging. Every other entry goes through the per-id warning limit.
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
        if (!rateLimitsDeferredReportWarning(entry)) {
            return DeferredWarningLogMode.LOG;
        }

        DeferredReportWarningKey key = new DeferredReportWarningKey(entry.kind(), entry.id());
        synchronized (LOCK) {
            // Counts per (kind, id) pair: the first three reports log normally, the fourth logs a
            // single suppression notice, and every later one is silent. Nothing shown here resets
            // the map, so the limit lasts until the class is unloaded.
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

        // Only missing items, missing entities and unresolved NBT are rate-limited. Every other
        // non-quiet kind warns on every occurrence.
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

    enum DeferredWarningLogMode {
        LOG,
        SUPPRESS_NOTICE,
        SUPPRESS
    }

    private record DeferredReportWarningKey(LegacyConversionReport.Kind kind, String id) {
    }

    private static void recordProcessedDecoration(Key key, ProcessResult result) {
        if (!key.decoration()) {
            return;
        }

        synchronized (LOCK) {
            // WAITING, IN_PROGRESS and PLANNED results are not counted here. Only final outcomes
            // move the decoration totals.
            if (result == ProcessResult.PLACED) {
                decorationPlaced++;
            } else if (result == ProcessResult.SKIPPED) {
                decorationSkipped++;
            }
        }
    }

    static boolean shouldPersistPlannedPlacement(Key key) {
        return key != null && !key.complementTask();
    }

    static boolean shouldSkipStaleActiveDecoration(Key key, int waitingAgeTicks) {
        return shouldSkipStaleActiveDecoration(key, false, waitingAgeTicks);
    }

    /**
     * Only plain decorations can be skipped. Script children, complement tasks and placements
     * still expanding a script are always kept, whatever their age.
     */
    static boolean shouldSkipStaleActiveDecoration(Key key, boolean activeScriptExpansion, int staleAgeTicks) {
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
        // Missing bounds are treated as unloaded chunks, so such a placement can still be pruned
        // once it is stale.
        boolean chunksLoaded = bounds != null
                && chunksLoaded(server, placement.key().dimension(), bounds);
        int staleAgeTicks = effectiveActiveStaleAgeTicks(placement.activeWaitingAgeTicks(),
                placement.activeLastProgressAgeTicks());
        return shouldPruneStoredActiveDecoration(placement.key(), placement.activeScriptExpansion(), staleAgeTicks,
                chunksLoaded);
    }

    private static boolean shouldPruneStoredActiveDecoration(
            Key key, boolean activeScriptExpansion, int staleAgeTicks, boolean chunksLoaded) {
        // Pruning needs both unloaded chunks and a stale age. Loaded chunks alone always keep the
        // placement.
        return !chunksLoaded && shouldSkipStaleActiveDecoration(key, activeScriptExpansion, staleAgeTicks);
    }

    static int effectiveActiveStaleAgeTicks(int waitingAgeTicks, int lastProgressAgeTicks) {
        // Negative ages clamp to 0 and the larger of the two wins. For example, waiting -5 and
        // last progress 300 gives 300.
        return Math.max(Math.max(0, waitingAgeTicks), Math.max(0, lastProgressAgeTicks));
    }

    static int activeDecorationStaleThresholdTicks() {
        // At the standard 20 ticks per second, 2400 ticks is two minutes. The check is inclusive,
        // so an age of exactly 2400 already counts as stale.
        return 2400;
    }

    private static boolean shouldSkipStaleActiveDecoration(PendingPlacement pending, long tick) {
        return shouldSkipStaleActiveDecoration(pending.key(), pending.activeScriptExpansion(),
                pending.activeStaleAgeTicks(tick));
    }

    private static void recordActiveDecorationStaleSkip(Key key, String source) {
        synchronized (LOCK) {
            activeDecorationStaleSkipped++;
            // A skip at stop increments both the overall stale counter and the stop-only counter.
            // Any other source increments only the overall one.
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
        // The stale counter counts only decorations, but any non-null key is added to the recent
        // list.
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
        synchronized (LOCK) {
            plannedCapSkipped++;
            if (key != null) {
                plannedCapSkippedByType.merge(displayGenerationType(key), 1L, Long::sum);
            }
            // Returns the running total so callers can throttle pressure warnings on it.
            return plannedCapSkipped;
        }
    }

    private static void recordPlannedPriorityEviction(Key evicted, Key incoming, int storeCount, int cap) {
        long evictedCount;
        synchronized (LOCK) {
            if (evicted != null) {
                plannedPriorityEvictedByType.merge(displayGenerationType(evicted), 1L, Long::sum);
            }
            // The total is summed over every generation type under LOCK. Logging happens after the
            // lock is released, so it does not hold up other threads.
            evictedCount = plannedPriorityEvictedByType.values().stream().mapToLong(Long::longValue).sum();
        }

        if (evicted != null) {
            addRecent(new RecentPlacement(evicted.structureId(), evicted.dimension(), evicted.origin(),
                    evicted.transform().serializedName(), "planned-priority-evicted"));
        }
        // A warning is logged only when both keys are known and the throttle allows it. The
        // recent-list entry is added regardless.
        if (evicted != null && incoming != null && shouldLogPressureSkip(evictedCount)) {
            RecurrentComplex.LOGGER.warn(
                    "Evicted parked legacy RC {} structure '{}' at {} to park accepted {} structure '{}' at {}; planned-placement store remains full ({}/{})",
                    displayGenerationType(evicted), evicted.structureId(), evicted.origin().toShortString(),
                    displayGenerationType(incoming), incoming.structureId(), incoming.origin().toShortString(),
                    storeCount, cap);
        }
    }

    /**
     * The key must be non-null, because it is dereferenced unconditionally. The returned total
     * feeds warning throttling.
     */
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
}

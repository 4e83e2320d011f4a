package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Static queue of deferred legacy worldgen placements keyed by Key, kept in insertion order.
 * PENDING and the counters are read and written under LOCK.
 */
public final class LegacyDeferredWorldgenPlacements {
    private static final Object LOCK = new Object();
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    private static long decorationExpired;
    private static long plannedParked;
    private static long plannedSweepParked;
    private static long plannedShutdownPersisted;
    private static long unknownBoundsHydrated;
    private static long unknownBoundsParked;
    private static long unknownBoundsSkipped;
    private static long activeDecorationSweepInspections;
    private static long activeDecorationSweepSkipped;
    /**
     * Sweep cursors hold the enqueueOrder of the last entry inspected. Long.MIN_VALUE means no
     * sweep has run yet, so the next sweep starts at the head.
     */
    private static long lastStaleParkSweepOrder = Long.MIN_VALUE;
    private static long lastActiveWaitSweepOrder = Long.MIN_VALUE;

    /**
     * Callers drop the pending entry on PLANNED or SKIPPED. On WAITING it stays queued.
     */
    enum ProcessResult {
        WAITING, IN_PROGRESS, PLANNED, PLACED, SKIPPED
    }

    private enum PlannedParkSource {
        ADMISSION, PASSIVE, HYDRATE, SWEEP, SHUTDOWN, SCRIPT_CHILD_OVERFLOW
    }

    private record ScheduledPlacement(PendingPlacement pending, SchedulingInfo info) {
    }

    /**
     * affectedChunksLoaded is only true when affectedChunksKnown is true, because schedulingInfo
     * checks loading only for known bounds.
     */
    record SchedulingInfo(boolean active, boolean affectedChunksKnown, boolean affectedChunksLoaded,
                          boolean interactivePriority, double nearestPlayerDistanceSqr,
                          int estimatedBlocks, long enqueueOrder) {
    }

    /**
     * Ordering inputs are computed once per entry before sorting. This keeps the comparator from
     * querying chunk and player state on every comparison.
     */
    private static List<PendingPlacement> pendingProcessingSnapshot(MinecraftServer server) {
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

    /**
     * The copy is taken under LOCK so callers can iterate without the lock and remove entries
     * while looping.
     */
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

    /**
     * Ordering is stage first, then interactive-priority entries, then the nearest player, then
     * the smaller estimated block count, then the earliest enqueued.
     */
    static int compareScheduling(SchedulingInfo left, SchedulingInfo right) {
        int stage = Integer.compare(schedulingStage(left), schedulingStage(right));
        if (stage != 0) return stage;
        // The operands are reversed so that true sorts before false.
        int priority = Boolean.compare(right.interactivePriority(), left.interactivePriority());
        if (priority != 0) return priority;
        int distance = Double.compare(left.nearestPlayerDistanceSqr(), right.nearestPlayerDistanceSqr());
        if (distance != 0) return distance;
        int work = Integer.compare(left.estimatedBlocks(), right.estimatedBlocks());
        if (work != 0) return work;
        return Long.compare(left.enqueueOrder(), right.enqueueOrder());
    }

    /**
     * 0 is active with chunks loaded; 1 is inactive with known, loaded chunks; 2 is unknown
     * bounds, including active entries; 3 is known bounds with chunks not loaded.
     */
    static int schedulingStage(SchedulingInfo info) {
        if (info.active() && info.affectedChunksLoaded()) return 0;
        if (!info.active() && info.affectedChunksKnown() && info.affectedChunksLoaded()) return 1;
        if (!info.affectedChunksKnown()) return 2;
        return 3;
    }

    /**
     * Returns Double.MAX_VALUE when there is no server, dimension, level or player, so such
     * entries sort last within their stage. Distance is measured to the centre of the origin
     * block.
     */
    private static double nearestPlayerDistanceSqr(MinecraftServer server, Key key) {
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
        // getChunkNow only reports chunks that are already loaded and does not force a load.
        return level != null && level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    static boolean chunksLoaded(MinecraftServer server, ResourceKey<Level> dimension, ChunkBounds bounds) {
        if (server == null || dimension == null || bounds == null) return false;
        ServerLevel level = server.getLevel(dimension);
        return level != null && chunksLoaded(level, bounds);
    }

    private static void agePendingPlacements(long serverTick) {
        synchronized (LOCK) {
            PENDING.values().forEach(pending -> pending.ageOneTick(serverTick));
        }
    }

    // At most 4 placements, or 4 ms once at least one placement ran, per tick
    private static boolean exhaustedTickBudget(int placementWork, long startedNanos) {
        // && binds tighter than ||, so the first placement in a tick always runs whatever time has
        // passed.
        return placementWork >= 4 || placementWork > 0
                && System.nanoTime() - startedNanos >= 4000000L;
    }

    /**
     * Counters and the recent record change only if this call actually removed the entry, so a
     * concurrent removal is not counted twice. The warning is logged either way, outside the lock.
     */
    private static void expire(PendingPlacement pending) {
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

    /**
     * Hydrates at most 4 entries per call. The counter rises before the attempt, so failed or
     * dropped entries also use up the limit.
     */
    private static int hydrateUnknownBoundsPlacements(MinecraftServer server) {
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

    private static void hydrateUnknownBoundsPlacement(MinecraftServer server, PendingPlacement pending) {
        // Without a dimension or loaded level, bounds can never be computed, so the entry is
        // dropped instead of retried.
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
            // Bounds are cached on the entry before the park decision, so they are kept even when
            // the entry stays queued.
            pending.cacheChunkBounds(bounds);
            synchronized (LOCK) {
                unknownBoundsHydrated++;
            }

            boolean loaded = chunksLoaded(level, bounds);
            if (shouldParkAfterPassiveWait(pending.ageTicks(), bounds, loaded)) {
                ProcessResult result = parkPending(server, pending, bounds, "hydrate", PlannedParkSource.HYDRATE);
                // WAITING (an active placement) leaves the entry queued. PLANNED is counted under
                // unknownBoundsParked through recordPlannedPark. SKIPPED is counted here.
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
     * Round-robin sweep: each call inspects at most 32 entries and parks at most 8, resuming after
     * the last inspected entry.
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
            // The cursor moves for every inspected entry, including ones left queued, so the next
            // call continues past them.
            lastStaleParkSweepOrder = pending.enqueueOrder();

            ChunkBounds bounds = pending.knownChunkBounds();
            boolean activePlacement = pending.activePlacement() != null;
            boolean loaded = bounds != null && chunksLoaded(server, pending.key().dimension(), bounds);
            if (shouldSweepParkPendingPlacement(activePlacement, bounds, pending.ageTicks(), loaded)) {
                // Complement tasks are not stored. They are dropped with a "complement-waiting"
                // record and count toward the 8-park limit.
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

    /**
     * Returns the first entry enqueued after the cursor, which assumes the snapshot is in
     * ascending enqueueOrder. If the cursor's entry was removed, the next later one is still
     * found. If none is later, the sweep wraps to index 0.
     */
    private static int staleParkingSweepStartIndex(List<PendingPlacement> snapshot) {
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

    /**
     * Test hook that applies the same effective stale age the sweep uses, built from the waiting
     * age and the last-progress age.
     */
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
     * Only active placements whose chunks are not loaded can be skipped. Inactive entries still
     * count toward the 32-inspection limit.
     */
    private static void sweepStaleActiveDecorations(MinecraftServer server) {
        List<PendingPlacement> snapshot = pendingSnapshot();
        if (snapshot.isEmpty()) {
            return;
        }

        int start = activeWaitSweepStartIndex(snapshot);
        int inspected = 0;
        int skipped = 0;
        // The server tick is read once and used as the reference for every entry's stale age.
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

    /**
     * Active placements are never parked. WAITING tells the caller to keep them queued.
     */
    private static ProcessResult parkPending(MinecraftServer server, PendingPlacement pending, ChunkBounds chunkBounds, String reason, PlannedParkSource source) {
        if (pending.activePlacement() != null) {
            return ProcessResult.WAITING;
        }
        if (pending.key().complementTask()) {
            addRecent(new RecentPlacement(pending.key().structureId(), pending.key().dimension(), pending.key().origin(), pending.key().transform().serializedName(), "complement-waiting"));
            return ProcessResult.SKIPPED;
        }
        // A missing dimension or level yields SKIPPED without a recent record.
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
        // Non-persistable keys are counted as stale skips and never reach the store.
        if (!shouldPersistPlannedPlacement(pending.key())) {
            recordDecorationStaleSkip(pending.key());
            if (shouldLogPlacementDetails(pending.key())) {
                RecurrentComplex.LOGGER.debug("Skipped non-persistable deferred legacy RC {} structure '{}' at {} instead of storing it durably (reason={}, age={}t)",
                        LegacyGenerationTypes.displayName(pending.key().generationType()), pending.key().structureId(), pending.key().origin().toShortString(), reason, pending.ageTicks());
            }
            return ProcessResult.SKIPPED;
        }
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(pending.key(), pending.estimatedBlocks(), chunkBounds, pending.ageTicks());
        // The store may evict a lower-priority entry to fit this one within cap. If it is not
        // added, the placement is lost and recorded as "planned-cap-skip".
        LegacyPlannedWorldgenPlacements.AddResult addResult = store.addWithPriorityEviction(stored, cap);
        if (!addResult.added()) {
            long skipped = recordPlannedCapSkip(pending.key());
            // The warning is throttled by the running cap-skip count.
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

    /**
     * Every source adds to plannedParked, but only SWEEP, SHUTDOWN and HYDRATE have their own
     * counters. ADMISSION, PASSIVE and SCRIPT_CHILD_OVERFLOW appear only in the total. A zero or
     * negative count is ignored.
     */
    private static void recordPlannedPark(PlannedParkSource source, int count) {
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

    /**
     * Besides the counter, the key is recorded as a processed SKIPPED decoration and added to
     * recent placements with the given status.
     */
    private static void recordUnknownBoundsSkipped(Key key, String status) {
        synchronized (LOCK) {
            unknownBoundsSkipped++;
        }
        recordProcessedDecoration(key, ProcessResult.SKIPPED);
        addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(), key.transform().serializedName(), status));
    }

    private static void pruneEphemeralPlannedPlacements(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            pruneEphemeralPlannedPlacements(level);
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Bounds are inclusive on both ends. For example, x 0..2 and z 1..1 give 3 * 1 = 3 chunks.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin,
                                  String transform, String status) {
    }

}

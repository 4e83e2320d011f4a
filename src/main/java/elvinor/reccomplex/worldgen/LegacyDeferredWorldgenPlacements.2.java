package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class LegacyDeferredWorldgenPlacements
{
    /**
     * Pressure skips are logged on the first occurrence and then on every 64th, for example counts
     * 1, 64 and 128.
     */
    private static final int LOG_THROTTLE_EVERY = 64;

    /**
     * Once the hint map holds 512 entries, each new hint evicts the oldest-inserted one.
     */
    private static final int MAX_TOUCHED_CHUNK_HINTS = 512;

    // Chunk hint used as both key and value of the insertion-ordered touched-chunk map
    private record ChunkHint(String dimensionId, int chunkX, int chunkZ)
    {
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ)
    {
        public int chunkCount()
        {
            // Bounds are inclusive on both axes: min 0 and max 2 give 3 * 3 = 9 chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }

    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status)
    {
    }

    public record DecorationStats(int pendingDecorations, int pendingTotal, int maxPendingDecorations, long queued, long placed, long rejected, long pressureSkipped, long skipped, long dropped, long expired, long staleSkipped)
    {
    }

    private enum QueueAttempt
    {
        QUEUED,
        ALREADY_PENDING,
        PRESSURE
    }

    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, and every read or write happens under LOCK.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    /**
     * Insertion order lets the oldest hint be found first through the key iterator.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();
    private static long decorationQueued;
    private static long decorationPlaced;
    private static long decorationRejected;
    private static long decorationPressureSkipped;
    private static long decorationSkipped;
    private static long decorationDropped;
    private static long decorationExpired;
    private static long planningPressureSkipped;
    private static long villagePlanningPressureSkipped;
    private static long decorationStaleSkipped;
    private static int worldgenPlanningInFlight;
    private static long planningInflightSkipped;
    private static long catalogWarmupSkipped;
    private static long touchedChunkHintsRecorded;
    private static long touchedChunkHintOverflow;
    private static long nextEnqueueOrder;
    /**
     * These backlog values are read under LOCK by the admission checks.
     */
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;
    /**
     * Volatile because the tick thread writes it while other threads may read it; it is cleared
     * when the server stops.
     */
    private static volatile MinecraftServer watchedServer;

    /**
     * The checks run in a fixed order. A key already in the queue reports ALREADY_PENDING even
     * when the queue is under pressure. Global admission is checked before the decoration cap, and
     * each pressure outcome bumps its own counter.
     */
    private static QueueAttempt tryEnqueueRootWorldgen(Key key, int estimatedBlocks, ChunkBounds knownChunkBounds, boolean interactivePriority)
    {
        synchronized (LOCK)
        {
            if (PENDING.containsKey(key)) return QueueAttempt.ALREADY_PENDING;
            if (!worldgenAdmissionAllows(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements(),
                    cachedReadyBacklog, cachedActiveBacklog))
            {
                planningPressureSkipped++;
                return QueueAttempt.PRESSURE;
            }
            // The decoration cap counts only pending decoration entries, not the whole queue.
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(),
                    RCConfig.legacyDecorationMaxPendingPlacements()))
            {
                decorationPressureSkipped++;
                return QueueAttempt.PRESSURE;
            }
            trimPendingIfNeeded();
            // The order counter is only incremented under LOCK, so enqueue orders strictly
            // increase; the first entry gets 1.
            PendingPlacement pending = new PendingPlacement(key, estimatedBlocks, ++nextEnqueueOrder, interactivePriority);
            pending.cacheChunkBounds(knownChunkBounds);
            PENDING.put(key, pending);
            if (key.decoration()) decorationQueued++;
            addRecent(new RecentPlacement(key.structureId(), key.dimension(), key.origin(),
                    key.transform().serializedName(), "queued"));
        }
        // Accepting and logging happen after LOCK is released, so other threads are not held up by
        // logging.
        recordNaturalAccepted(key);
        if (shouldLogPlacementDetails(key))
        {
            RecurrentComplex.LOGGER.debug("Queued legacy RC {} structure '{}' at {} for deferred server placement (transform={})",
                    LegacyGenerationTypes.displayName(key.generationType()), key.structureId(),
                    key.origin().toShortString(), key.transform().serializedName());
        }
        return QueueAttempt.QUEUED;
    }

    public static void onServerTick(ServerTickEvent.Post event)
    {
        // A heartbeat is recorded both before and after processing, so a long processing pass is
        // bracketed on both sides.
        heartbeat(event.getServer());
        ensureWatchdogStarted();
        LegacyWorldgenSpacing.onServerTick(event.getServer());
        process(event.getServer());
        heartbeat(event.getServer());
    }

    public static void onChunkLoad(ChunkEvent.Load event)
    {
        // Only server levels record hints; loads in any other level type are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        recordChunkLoadHint(level.dimension(), event.getChunk().getPos());
    }

    public static void onServerStopping(ServerStoppingEvent event)
    {
        persistPendingQueueAtStop(event.getServer());
        // Cleared only after the pending queue has been persisted.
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

    public static boolean decorationQueueHasCapacity()
    {
        synchronized (LOCK)
        {
            return hasDecorationCapacity(decorationPendingCountLocked(), RCConfig.legacyDecorationMaxPendingPlacements());
        }
    }

    public static int decorationQueueCapacity()
    {
        // Effective capacity, already limited by both the decoration setting and the global queue
        // limit.
        return effectiveDecorationQueueCapacity(RCConfig.legacyDecorationMaxPendingPlacements(), RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    public static boolean planningQueueHasCapacity()
    {
        synchronized (LOCK)
        {
            return hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements());
        }
    }

    public static boolean worldgenAdmissionHasCapacity()
    {
        synchronized (LOCK)
        {
            return worldgenAdmissionAllows(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements(),
                    cachedReadyBacklog, cachedActiveBacklog);
        }
    }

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
        return tryAcquireWorldgenPlanning(dimension, chunkX, chunkZ, "worldgen");
    }

    public static boolean tryAcquireWorldgenPlanning(ResourceKey<Level> dimension, int chunkX, int chunkZ, String planningLabel)
    {
        // A configured limit of 0 or less still allows one planning token.
        final int maxInFlight = Math.max(1, RCConfig.legacyWorldgenMaxConcurrentPlanning());
        // A null or blank label falls back to "worldgen".
        final String label = planningLabel != null && !planningLabel.isBlank() ? planningLabel : "worldgen";
        int inFlight;
        synchronized (LOCK)
        {
            if (worldgenPlanningInFlight >= maxInFlight)
            {
                planningInflightSkipped++;
                long skipped = planningInflightSkipped;
                // Records the block at the centre of the chunk at y 0; chunk 3 maps to x 56.
                addRecent(new RecentPlacement("worldgen-planning", dimension,
                        new BlockPos(chunkX * 16 + 8, 0, chunkZ * 16 + 8),
                        LegacyPlacementTransform.NONE.serializedName(),
                        "planning-inflight-skip"));
                if (shouldLogPressureSkip(skipped))
                {
                    RecurrentComplex.LOGGER.debug("Skipped legacy RC {} planning near chunk {}, {}: {} / {} planning worker token(s) in use ({} in-flight skip(s) so far)",
                            label, chunkX, chunkZ, worldgenPlanningInFlight, maxInFlight, skipped);
                }
                // Returning false means no token was taken, so the caller must not call
                // releaseWorldgenPlanning. After a true result the caller releases exactly once.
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

    public static void releaseWorldgenPlanning()
    {
        synchronized (LOCK)
        {
            // The count is floored at 0, so an unmatched release cannot drive it negative.
            if (worldgenPlanningInFlight > 0) worldgenPlanningInFlight--;
        }
    }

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
        // Hints are keyed by the dimension identifier's string form.
        recordChunkLoadHint(dimension.identifier().toString(), chunkPos.x(), chunkPos.z());
    }

    static void recordChunkLoadHintForTests(String dimensionId, int chunkX, int chunkZ)
    {
        recordChunkLoadHint(dimensionId, chunkX, chunkZ);
    }

    private static void recordChunkLoadHint(String dimensionId, int chunkX, int chunkZ)
    {
        if (dimensionId == null || dimensionId.isBlank()) return;
        synchronized (LOCK)
        {
            ChunkHint hint = new ChunkHint(dimensionId, chunkX, chunkZ);
            // Eviction only happens when a new hint arrives at the cap. Re-recording a known hint
            // keeps its original insertion position and evicts nothing.
            if (!TOUCHED_CHUNK_HINTS.containsKey(hint)
                    && TOUCHED_CHUNK_HINTS.size() >= MAX_TOUCHED_CHUNK_HINTS)
            {
                Iterator<ChunkHint> iterator = TOUCHED_CHUNK_HINTS.keySet().iterator();
                if (iterator.hasNext())
                {
                    iterator.next();
                    iterator.remove();
                    // Counts evictions of the oldest-inserted hint, one per overflowing insert.
                    touchedChunkHintOverflow++;
                }
            }
            TOUCHED_CHUNK_HINTS.put(hint, hint);
            // Counts every call, including repeats of a hint already stored.
            touchedChunkHintsRecorded++;
        }
    }

    static int effectivePlanningQueueCapacity(int configuredMaxPending)
    {
        // Clamps the configured maximum to 0..256, so 1000 gives 256 and -5 gives 0.
        return Math.max(0, Math.min(256, configuredMaxPending));
    }

    static boolean hasPlanningCapacity(int pendingTotal, int configuredMaxPending)
    {
        int capacity = effectivePlanningQueueCapacity(configuredMaxPending);
        // An effective capacity of 0 rejects every request, whatever the pending total.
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
        // Negative backlogs count as 0. The sum must stay below 16: 10 ready + 5 active = 15
        // admits, while 10 + 6 = 16 rejects.
        return Math.max(0, readyBacklog) + Math.max(0, activeBacklog) < 16;
    }

    static int effectiveDecorationQueueCapacity(int configuredMaxDecorations, int configuredMaxPending)
    {
        if (configuredMaxDecorations <= 0) return 0;
        int globalCapacity = effectivePlanningQueueCapacity(configuredMaxPending);
        if (globalCapacity <= 0) return 0;
        // Decorations may fill at most half of the effective global capacity, and never less than
        // 1. For example, 256 total and 200 configured decorations give 128; 1 total gives max(1,
        // 0) = 1.
        int monopolyGuard = Math.max(1, globalCapacity / 2);
        return Math.min(configuredMaxDecorations, monopolyGuard);
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations)
    {
        // The global limit comes from the current config on every call.
        return hasDecorationCapacity(pendingDecorations, maxPendingDecorations, RCConfig.legacyWorldgenMaxPendingPlacements());
    }

    static boolean hasDecorationCapacity(int pendingDecorations, int maxPendingDecorations, int maxPendingTotal)
    {
        int capacity = effectiveDecorationQueueCapacity(maxPendingDecorations, maxPendingTotal);
        return capacity > 0 && pendingDecorations < capacity;
    }

    public static boolean shouldDeferWorldgenAdmissionUntilPlayerPresent(ServerLevel level)
    {
        // A null level never defers admission; otherwise admission waits while the level has no
        // players.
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
            // This runs under LOCK so the capacity is captured in the same snapshot as the pending
            // total and backlogs.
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
        // Logs when the count is exactly 1 or a multiple of LOG_THROTTLE_EVERY.
        return skipped == 1L || skipped % LOG_THROTTLE_EVERY == 0L;
    }

    public static DecorationStats decorationStats()
    {
        synchronized (LOCK)
        {
            // Built under LOCK so all counters form one consistent snapshot. The maximum reported
            // is the effective decoration capacity, not the raw config value.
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
}

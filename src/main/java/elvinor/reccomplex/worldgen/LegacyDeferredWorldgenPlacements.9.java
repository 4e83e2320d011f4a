package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Static holder for the deferred legacy worldgen queues. Every map and counter below is read and
 * written only while holding LOCK. Slower work runs outside the lock: structure loading, store
 * pruning and ledger writes.
 */
public final class LegacyDeferredWorldgenPlacements {
    private static final Object LOCK = new Object();
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    /**
     * Insertion-ordered, so iterating from the front yields the oldest pending entry first.
     */
    private static final Map<Key, PendingPlacement> PENDING = new LinkedHashMap<>();
    /**
     * Admissions are drained from the front, so the oldest queued admission is handled first. A
     * repeated key replaces the value but keeps its original position.
     */
    private static final Map<Key, LedgerAdmission> LEDGER_ADMISSIONS = new LinkedHashMap<>();
    /**
     * Used as an ordered set: each hint maps to itself, so touching the same chunk twice queues it
     * only once.
     */
    private static final LinkedHashMap<ChunkHint, ChunkHint> TOUCHED_CHUNK_HINTS = new LinkedHashMap<>();
    private static long plannedResumed;
    private static long plannedPruned;
    private static long activeResumed;
    private static long ledgerPlanned;
    private static long ledgerComplementQueued;
    private static long ledgerCapSkipped;
    private static int lastLedgerAdmissionDrainCount;
    private static int lastLedgerComplementScanChunks;
    private static long touchedChunkHintsDrained;
    private static long activeDecorationStaleSkipped;
    private static long activeStoredDecorationStaleSkipped;
    /**
     * Monotonic sequence for PendingPlacement ordering. It is pre-incremented, so the first value
     * handed out is 1.
     */
    private static long nextEnqueueOrder;

    private enum ActiveResumeResult {
        RESUMED,
        FULL,
        FAILED
    }

    private record ChunkHint(String dimensionId, int chunkX, int chunkZ) {
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Bounds are inclusive on both ends. For example, x 0..2 and z 5..5 give 3 * 1 = 3
            // chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform,
            String status) {
    }

    private record LedgerAdmission(Key key, int estimatedBlocks, ChunkBounds chunkBounds) {
    }

    /**
     * Drops planned entries whose keys no longer qualify for persistence. The store removes them,
     * and only the first removed entry is recorded as a recent sample.
     */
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
        // At most 8 stale entries are pruned per call across all levels. The remainder is passed
        // to removeIf so one level cannot exceed the shared budget.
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
            // The check uses the cumulative counter, not this batch's size, so the log is
            // throttled across calls.
            if (shouldLogPressureSkip(activeStoredDecorationStaleSkipped)) {
                RecurrentComplex.LOGGER.info("Pruned {} stale stored active legacy RC decoration placement(s) "
                        + "from {} active store; already-started far-away decoration catch-up remains ephemeral "
                        + "under fast-flight pressure", removed.size(), level.dimension().identifier());
            }
        }
    }

    private static void drainTouchedChunkHints(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // At most 16 hints are handled per call. Each hint is removed under the lock and processed
        // outside it, so a hint for an unloaded dimension is simply dropped.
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
            // Non-persistable planned entries are pruned first, so they are never resumed. Active
            // placements then resume before planned ones, and ledger complements come last, each
            // limited to 2 per hint.
            pruneEphemeralPlannedPlacements(level);
            resumeActivePlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
            resumePlannedPlacements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2, false);
            enqueueLedgerComplements(server, level, new ChunkPos(hint.chunkX(), hint.chunkZ()), 2);
        }
    }

    private static ServerLevel levelForDimension(MinecraftServer server, String dimensionId) {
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
        // A negative config value is clamped to 0. Zero disables draining and still resets the
        // reported drain count.
        int limit = Math.max(0, RCConfig.legacyWorldgenMaxLedgerAdmissionsPerTick());
        if (limit <= 0) {
            synchronized (LOCK) {
                lastLedgerAdmissionDrainCount = 0;
            }
            return 0;
        }
        int drained;
        for (drained = 0; drained < limit; drained++) {
            LedgerAdmission admission;
            synchronized (LOCK) {
                Iterator<LedgerAdmission> iterator = LEDGER_ADMISSIONS.values().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                // The admission is taken off the queue before it is processed, so a skip or
                // failure below never requeues it.
                admission = iterator.next();
                iterator.remove();
            }
            drainLedgerAdmission(server, admission);
        }
        synchronized (LOCK) {
            lastLedgerAdmissionDrainCount = drained;
        }
        return drained;
    }

    private static void drainLedgerAdmission(MinecraftServer server, LedgerAdmission admission) {
        Key key = admission.key();
        // Without chunk complements the ledger is bypassed and the placement goes straight to the
        // pending queue.
        if (!RCConfig.legacyWorldgenChunkComplementsEnabled()) {
            enqueue(key, admission.estimatedBlocks(), admission.chunkBounds());
            return;
        }
        // Admissions without a loadable dimension are recorded and discarded rather than retried.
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
        // An already-planned key counts as success and is not counted again as planned.
        if (ledger.contains(key)) {
            return true;
        }
        // A false result from add means the ledger is at its cap. The entry is counted as skipped
        // and is not planned.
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
        // With a touched chunk the budget is at least 1, so that chunk is scanned even when the
        // configured budget is 0. For the global sweep, 0 disables scanning.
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
            // Only the unused part of both the queue limit and the scan budget is passed on. For
            // example, limit 4 with 1 already queued asks for 3 candidates.
            LegacyGenerationLedger.ComplementCandidates candidates = ledger.readyComplementCandidates(server, level,
                    limit - queued, touchedChunk, scanBudget - scanned);
            scanned += candidates.inspectedChunks();
            for (LegacyGenerationLedger.ComplementCandidate candidate : candidates.candidates()) {
                if (!planningQueueHasCapacity()) {
                    break;
                }
                Key complementKey = candidate.complementKey();
                // Keys already pending are skipped without counting toward the limit.
                if (isPending(complementKey)) {
                    continue;
                }
                // Each complement covers exactly one chunk, the candidate's own.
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
        // Only updated when a scan actually ran. Early returns above leave the previous value in
        // place.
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
                // FULL keeps the stored entry for a later attempt. FAILED discards it so an
                // unrestorable snapshot is not retried forever.
                if (result == ActiveResumeResult.RESUMED || result == ActiveResumeResult.FAILED) {
                    store.remove(placement.key());
                }
                // Only successful resumes consume the limit. Failures and full results do not.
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
            // A key that is already queued is reported as RESUMED, which lets the caller drop its
            // stored copy.
            if (PENDING.containsKey(stored.key())) {
                return ActiveResumeResult.RESUMED;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                return ActiveResumeResult.FULL;
            }
        }
        // Restoring loads the structure and rebuilds the phased placement. This can be slow, so it
        // runs without holding LOCK.
        PendingPlacement pending = restoreActivePending(level, stored);
        if (pending == null) {
            recordActiveResumeFailed(stored.key());
            addRecent(new RecentPlacement(stored.key().structureId(), stored.key().dimension(), stored.key().origin(),
                    stored.key().transform().serializedName(), "active-resume-failed"));
            return ActiveResumeResult.FAILED;
        }
        // The restore runs outside the lock, so the queue is checked again before inserting
        synchronized (LOCK) {
            // If another thread queued the key or filled the queue in the meantime, the freshly
            // restored placement is discarded.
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

    /**
     * Rebuilds an in-progress phased placement from its stored snapshot, including age and
     * progress ticks. Any load or runtime failure returns null, which the caller treats as FAILED.
     */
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
            // Restored placements receive a new order number, so they queue behind entries already
            // pending.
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
        // Planned entries are gated by worldgen admission capacity, unlike active resumes, which
        // use planning queue capacity.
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
                // When enqueueing is refused for capacity, the entry stays in the planned store
                // and the limit is not consumed.
                if (!enqueueResumed(placement.key(), placement.estimatedBlocks())) {
                    continue;
                }
                // The stored copy is removed only after the key is in the pending queue, or
                // already was.
                store.remove(placement.key());
                if (--remaining <= 0) {
                    return;
                }
            }
        }
    }

    private static boolean enqueueResumed(Key key, int estimatedBlocks) {
        synchronized (LOCK) {
            // Already pending counts as success, so the duplicate stored entry gets removed by the
            // caller.
            if (PENDING.containsKey(key)) {
                return true;
            }
            if (!hasPlanningCapacity(PENDING.size(), RCConfig.legacyWorldgenMaxPendingPlacements())) {
                return false;
            }
            // Decoration keys must also fit under the separate decoration cap.
            if (key.decoration() && !hasDecorationCapacity(decorationPendingCountLocked(),
                    RCConfig.legacyDecorationMaxPendingPlacements())) {
                return false;
            }
            // Trimming happens before the insert, while still holding LOCK, so the size check and
            // the put see the same queue.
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

    /**
     * Takes LOCK itself, so it is safe to call from outside the lock. Java monitors are reentrant,
     * so calling it while already holding LOCK is also fine.
     */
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
}

package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public final class LegacyDeferredWorldgenPlacements {
    private static final Object LOCK = new Object();

    private static long lastScriptChildPlacementTick = Long.MIN_VALUE;
    private static int cachedReadyBacklog;
    private static int cachedActiveBacklog;

    enum ProcessResult {
        WAITING,
        IN_PROGRESS,
        PLANNED,
        PLACED,
        SKIPPED
    }

    private record ActivePlacementStep(PhasedLegacyStructurePlacement.StepResult result, boolean boosted,
                                       int workDone) {
        private static ActivePlacementStep normal(PhasedLegacyStructurePlacement.StepResult result) {
            // Normal steps are never boosted and report the result's own work count.
            return new ActivePlacementStep(result, false, result.workDone());
        }
    }

    record WatchdogThread(String name, Thread.State state, List<String> frames) {
        WatchdogThread {
            // A null frame list becomes empty, and the copy is immutable. List.copyOf rejects null
            // elements.
            frames = frames == null ? List.of() : List.copyOf(frames);
        }
    }

    record WatchdogThreads(WatchdogThread serverThread, List<WatchdogThread> workerAndServerThreads) {
        WatchdogThreads {
            workerAndServerThreads = workerAndServerThreads == null ? List.of() : List.copyOf(workerAndServerThreads);
        }

        List<WatchdogThread> workerThreads() {
            return workerAndServerThreads.stream()
                    .filter(thread -> thread.name().startsWith("Worker-Main-"))
                    .toList();
        }
    }

    private static WatchdogThreads captureRelevantThreadStacks() {
        List<WatchdogThread> threads = Thread.getAllStackTraces().entrySet().stream()
                .filter(entry -> {
                    String name = entry.getKey().getName();
                    return "Server thread".equals(name) || name.startsWith("Worker-Main-");
                })
                .sorted(Map.Entry.comparingByKey((left, right) -> left.getName().compareTo(right.getName())))
                .limit(24)
                .map(entry -> new WatchdogThread(entry.getKey().getName(), entry.getKey().getState(), stackFrames(entry.getValue())))
                .toList();
        // This is null when no thread is named "Server thread".
        WatchdogThread serverThread = threads.stream()
                .filter(thread -> "Server thread".equals(thread.name()))
                .findFirst()
                .orElse(null);
        return new WatchdogThreads(serverThread, threads);
    }

    private static List<String> stackFrames(StackTraceElement[] stack) {
        // At most 32 frames are kept. Any remaining frames become a single trailing "... N more"
        // line, which is why the list has capacity for frames + 1.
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

    /**
     * The order matters. Aging, hydration, sweeps and pruning run before any placement work so
     * that expired or parked entries are not resumed. The backlog snapshot is refreshed after each
     * phase that can change which placements are active or ready.
     */
    private static void process(MinecraftServer server) {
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
        for (PendingPlacement pending : pendingProcessingSnapshot(server)) {
            // Script children are limited to one every 3 ticks unless the active fast lane applies
            // to them. Skipping one does not use any budget.
            if (pending.key().scriptChild()
                    && !canProcessScriptChildAtTick(tick, lastScriptChildPlacementTick)
                    && !canBypassScriptChildInterval(server, pending)) {
                continue;
            }

            // A non-decoration placement costs 4, the whole budget, so it can only run as the
            // first work of a tick. Decorations cost 1 to 4 depending on their size.
            int workCost = placementWorkCost(pending.key().generationType(), pending.estimatedBlocks());
            // Always admit at least one placement per tick, then stop once the budget would be exceeded.
            if (placementWork > 0 && placementWork + workCost > 4) {
                break;
            }

            ProcessResult result = tryProcess(server, pending);
            if (result == ProcessResult.WAITING) {
                // Only waiting entries with no active placement expire, and only after more than
                // 6,000 ticks. A placement that has already started is never dropped here.
                if (pending.activePlacement() == null && pending.ageTicks() > 6_000) {
                    expire(pending);
                }
                // A waiting check costs 1 unit, so many blocked entries still use up the budget
                // instead of being scanned without limit.
                placementWork += waitingCheckWorkCost();
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }
            if (result == ProcessResult.IN_PROGRESS) {
                placementWork += workCost;
                recordScriptChildWork(pending.key(), tick);
                if (exhaustedTickBudget(placementWork, started)) {
                    break;
                }
                continue;
            }

            // PLANNED, PLACED and SKIPPED all end the entry. Because WAITING is handled above,
            // each of these also uses placement work, even SKIPPED.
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
        updateAdmissionBacklogSnapshot(server);
    }

    private static void updateAdmissionBacklogSnapshot(MinecraftServer server) {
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
        // Both counts are computed outside the lock and then written together, so a reader holding
        // LOCK sees a ready and active pair from the same scan. Entries with unknown bounds or
        // unloaded chunks count in neither.
        synchronized (LOCK) {
            cachedReadyBacklog = ready;
            cachedActiveBacklog = active;
        }
    }

    /**
     * Long.MIN_VALUE marks "never processed" and is tested first, because currentTick minus
     * Long.MIN_VALUE would overflow. Otherwise a script child may run only when at least 3 ticks
     * have passed, for example at tick 103 after tick 100.
     */
    static boolean canProcessScriptChildAtTick(long currentTick, long lastProcessedTick) {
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
        return key != null
                && key.scriptChild()
                && activeFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled);
    }

    static boolean consumesPlacementWork(ProcessResult result) {
        return result != ProcessResult.WAITING;
    }

    static boolean shouldWarnEmptyPlacementForTests(Key key) {
        return shouldWarnEmptyPlacement(key);
    }

    private static boolean shouldWarnEmptyPlacement(Key key) {
        // A null key still warns. Only complement tasks stay silent when their placement is empty.
        return key == null || !key.complementTask();
    }

    static int waitingCheckWorkCost() {
        return 1;
    }

    static int placementWorkCost(String generationType) {
        return placementWorkCost(generationType, 0);
    }

    static int placementWorkCost(String generationType, int estimatedBlocks) {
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
        // A negative workDone is clamped to 0, and the step is marked boosted as a fast-lane step.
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

    /**
     * The active lane excludes complement tasks and the complement lane requires them, so a key
     * can be eligible for at most one of the two.
     */
    private static boolean activeFastLaneEligible(Key key, boolean activePlacement, boolean chunksLoaded,
                                                  boolean fastLaneEnabled) {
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

    /**
     * A configured maximum below 128 is ignored. Every placement, whether in the fast lane or not,
     * gets at least 128 block operations per tick.
     */
    private static int activePlacementMaxBlockOperations(Key key, boolean activePlacement, boolean chunksLoaded,
                                                         boolean fastLaneEnabled, int configuredMax) {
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
        if (!complementFastLaneEligible(key, activePlacement, chunksLoaded, fastLaneEnabled)) {
            return 128;
        }
        return Math.max(128, configuredMax);
    }

    /**
     * Parks a placement with known chunk bounds once its chunks have stayed unloaded for at least 200 ticks.
     */
    static boolean shouldParkAfterPassiveWait(int ageTicks, ChunkBounds chunkBounds, boolean chunksLoaded) {
        return chunkBounds != null
                && !chunksLoaded
                && ageTicks >= 200;
    }

    static boolean shouldSweepParkPendingPlacement(boolean activePlacement, ChunkBounds chunkBounds, int ageTicks,
                                                   boolean chunksLoaded) {
        return !activePlacement && LegacyDeferredWorldgenPlacements.shouldParkAfterPassiveWait(ageTicks, chunkBounds, chunksLoaded);
    }

    static boolean shouldHydrateUnknownBoundsPlacement(boolean activePlacement, ChunkBounds chunkBounds) {
        return !activePlacement && chunkBounds == null;
    }

    /**
     * The cost is one unit for each started block of 512 estimated blocks, kept between 1 and 4.
     * For example, 512 gives 1, 513 gives 2, and 5,000 gives 4. Zero or negative estimates cost 1.
     */
    private static int decorationPlacementWorkCost(int estimatedBlocks) {
        if (estimatedBlocks <= 0) {
            return 1;
        }
        // One work unit per started block of 512 estimated blocks, capped at 4.
        int sizeCost = (estimatedBlocks + 512 - 1)
                / 512;
        return Math.max(1, Math.min(4, sizeCost));
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        public int chunkCount() {
            // Both bounds are inclusive. For example, min 0,0 and max 1,2 give 2 × 3 = 6 chunks.
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

}

package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyConversionReport;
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
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class LegacyDeferredWorldgenPlacements {
    /**
     * Guards the ledger and fast-lane counters, which can be updated from more than one caller.
     */
    private static final Object LOCK = new Object();
    private static final LegacyStructureLibrary LIBRARY = new LegacyStructureLibrary(new ZipLegacyStructureLoader());
    private static final VanillaLegacyBlockStateResolver BLOCK_STATE_RESOLVER = new VanillaLegacyBlockStateResolver();
    private static final LegacyScriptedStructurePlacer SCRIPTED_PLACER = new LegacyScriptedStructurePlacer(BLOCK_STATE_RESOLVER, LIBRARY);
    private static long ledgerComplementPlaced;
    private static long ledgerCompleted;
    private static long activeFastLaneTicks;
    private static long activeFastLaneBlockOperations;
    private static long activeFastLaneCompletions;
    private static long complementFastLaneTicks;
    private static long complementFastLaneBlockOperations;
    private static long complementFastLaneCompletions;

    private enum PlannedParkSource {
        ADMISSION,
        PASSIVE,
        HYDRATE,
        SWEEP,
        SHUTDOWN,
        SCRIPT_CHILD_OVERFLOW
    }

    private record ScriptExpansion(LegacyStructurePlacer.PlacementResult supplementalResult, int childPlacements) {
    }

    /**
     * workDone may differ from result.workDone() only for boosted steps, where it holds the total
     * across quanta.
     */
    private record ActivePlacementStep(PhasedLegacyStructurePlacement.StepResult result, boolean boosted, int workDone) {
        private static ActivePlacementStep normal(PhasedLegacyStructurePlacement.StepResult result) {
            return new ActivePlacementStep(result, false, result.workDone());
        }
    }

    record TransformFrame(BlockPos origin, int width, int length, LegacyPlacementTransform transform) {
        /**
         * Normalises the frame: the origin is made immutable, sizes below 1 become 1, and a null
         * transform becomes NONE.
         */
        TransformFrame {
            origin = origin.immutable();
            width = Math.max(1, width);
            length = Math.max(1, length);
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
        }
    }

    public record ChunkBounds(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        /**
         * Both bounds are inclusive. Chunks 0..2 by 0..1 gives 3 * 2 = 6.
         */
        public int chunkCount() {
            return (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        }
    }

    public record RecentPlacement(String structureId, ResourceKey<Level> dimension, BlockPos origin, String transform, String status) {
    }

    private static ActivePlacementStep stepActivePlacement(PendingPlacement pending) {
        int maxOperations = phasedPlacementMaxBlockOperations(pending.key(), true, true);
        // A budget of one quantum or less still takes one full 128-operation step and skips the
        // fast lane.
        if (maxOperations <= 128) {
            return ActivePlacementStep.normal(pending.activePlacement().step(128));
        }
        return stepFastLanePlacement(pending, maxOperations, phasedPlacementFastLaneTickBudgetMs(pending.key()));
    }

    /**
     * A null key, or a non-complement key, uses the active-placement limits.
     */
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

    private static ActivePlacementStep stepFastLanePlacement(PendingPlacement pending, int maxOperations, int tickBudgetMs) {
        // Number of 128-operation quanta needed to cover the budget, rounded up and at least one.
        // For example, 300 operations gives (300 + 127) / 128 = 3 quanta of 128, 128 and 44.
        int maxQuanta = Math.max(1, (maxOperations + 128 - 1) / 128);
        // A budget of zero or less is clamped to 1 ms, so the deadline is always in the future
        // when the loop starts.
        long deadline = System.nanoTime() + Math.max(1L, tickBudgetMs) * 1_000_000L;
        int totalWorkDone = 0;
        int quanta = 0;
        PhasedLegacyStructurePlacement.StepResult lastStep = null;

        while (quanta < maxQuanta) {
            // Never requests fewer than one operation. The loop breaks once the budget is reached,
            // so this only guards against a non-positive remainder.
            int remainingOperations = Math.max(1, maxOperations - totalWorkDone);
            int operations = Math.min(128, remainingOperations);
            lastStep = pending.activePlacement().step(operations);
            // Negative work counts are ignored so they cannot shrink the running total.
            totalWorkDone += Math.max(0, lastStep.workDone());
            quanta++;
            // Stops early on completion, on a safe-write wait, once the operation budget is used,
            // or when the wall-clock deadline passes. Because maxQuanta is at least 1, the loop
            // always runs at least one step.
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

        // Completion, step count and the safe-write flag come from the last quantum. Work done is
        // the total across all quanta.
        PhasedLegacyStructurePlacement.StepResult aggregate = new PhasedLegacyStructurePlacement.StepResult(
                lastStep.complete(),
                totalWorkDone,
                lastStep.steps(),
                lastStep.waitingForSafeWrite());
        // Counts as boosted only if more than one quantum ran or more than 128 operations were
        // done. A single ordinary quantum is treated like a normal step and is not counted in the
        // fast-lane statistics.
        return new ActivePlacementStep(aggregate, quanta > 1 || totalWorkDone > 128, totalWorkDone);
    }

    private static void recordPhasedFastLane(Key key, ActivePlacementStep activeStep) {
        if (!activeStep.boosted()) {
            return;
        }
        // All counters are changed only under LOCK.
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
        if (!hasRecordableFootprint(result)) {
            return;
        }
        RCStructureFootprintIndex.record(level, structure.id(), key.origin(), key.transform(), key.generationType(),
                blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    private static void recordStructureFootprint(
            ServerLevel level,
            PendingPlacement pending,
            PhasedLegacyStructurePlacement activePlacement,
            LegacyStructurePlacer.PlacementResult result) {
        // Without an active placement there is no origin or size to record.
        if (!hasRecordableFootprint(result) || activePlacement == null) {
            return;
        }
        RCStructureFootprintIndex.record(level, activePlacement.structure().id(), activePlacement.origin(),
                activePlacement.settings().transform(), pending.key().generationType(),
                activePlacement.width(), activePlacement.height(), activePlacement.length());
    }

    /**
     * Recordable only if at least one block, natural fill, block entity or entity was written.
     */
    private static boolean hasRecordableFootprint(LegacyStructurePlacer.PlacementResult result) {
        return result != null
                && (result.blocksPlaced()
                + result.naturalBlocksFilled()
                + result.blockEntitiesApplied()
                + result.entitiesPlaced()) > 0;
    }

    private static ScriptExpansion expandScriptsAfterActiveRoot(ServerLevel level, PendingPlacement pending, LegacyConversionReport report) {
        try {
            LegacyStructure structure = LIBRARY.load(pending.key().structureId(), report).orElse(null);
            if (structure == null) {
                RecurrentComplex.LOGGER.warn(
                        "Deferred phased legacy RC worldgen configured unknown structure '{}' while expanding scripts",
                        pending.key().structureId());
                return new ScriptExpansion(LegacyStructurePlacer.PlacementResult.notImplemented(), 0);
            }
            LegacyPlacementTarget frameTarget = frameTarget(level, pending.key());
            // A root placement at depth 0 gets a seed derived from the target, structure id and
            // origin. Children reuse the seed carried in their key, so expanding the same key
            // again plans the same children.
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
            int childPlacements = enqueueChildren(level, pending.key(), expansion.children());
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
        LegacyGenerationLedger ledger = LegacyGenerationLedger.getIfPresent(level);
        if (ledger == null) {
            return;
        }
        // If there is no ledger for the level, or the key is not found in it, nothing is counted
        // or recorded.
        LegacyGenerationLedger.Completion completion = ledger.markCompleted(complementKey);
        if (!completion.found()) {
            return;
        }
        synchronized (LOCK) {
            ledgerComplementPlaced++;
            // ledgerCompleted grows only when this completion finishes every complement in the
            // group. ledgerComplementPlaced grows on every found completion.
            if (completion.allComplete()) {
                ledgerCompleted++;
            }
        }
        addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(), complementKey.origin(),
                complementKey.transform().serializedName(), placed ? "complement-placed" : "complement-empty"));
        if (placed) {
            recordNaturalPlaced(complementKey);
        }
        if (completion.allComplete()) {
            addRecent(new RecentPlacement(complementKey.structureId(), complementKey.dimension(), complementKey.origin(),
                    complementKey.transform().serializedName(), "complement-complete"));
        }
    }

    /**
     * Uses an empty generation type for the natural air-cleaner and terrain-blender settings.
     */
    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection) {
        return shouldUsePhasedPlacement(structure, blockCollection, "");
    }

    static boolean shouldUsePhasedPlacement(LegacyStructure structure, LegacyBlockCollection blockCollection, String generationType) {
        LegacyWorldScriptAnalyzer.Summary scriptSummary = LegacyWorldScriptAnalyzer.analyze(structure);
        // Scripted roots are decided by shouldPhaseScriptedRootPlacement. The rest use the same
        // 256-block threshold or the ruins, air-cleaner and terrain-blender settings.
        if (scriptSummary.worldScripts() != 0) {
            return shouldPhaseScriptedRootPlacement(blockCollection, structure, generationType);
        }
        if (blockCollection.size() >= 256) {
            return true;
        }
        // Throwaway report: settings parsed here only produce a yes/no answer.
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
        // Only block and internal-air writes are checked, and only at positions the target allows.
        // One write that would stall on chunk loading makes the plan not ready. An empty plan is
        // ready.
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

    /**
     * Depth 0 logs everything. Nested children suppress only the spawn_script internal marker
     * entries.
     */
    static boolean shouldLogChildReportEntry(int scriptDepth, LegacyConversionReport.Entry entry) {
        if (scriptDepth <= 0) {
            return true;
        }
        if (entry.kind() != LegacyConversionReport.Kind.INTERNAL_MARKER) return true;
        return !"reccomplex:spawn_script".equals(entry.id());
    }

    /**
     * Sends up to 16 children per call to the live queue while admission has capacity. Children
     * already pending are skipped and not counted. The rest are parked in the planned store. The
     * return value counts both live and parked children.
     */
    private static int enqueueChildren(ServerLevel level, Key parent, List<LegacyScriptedStructurePlacer.PlannedChild> children) {
        int accepted = 0;
        int liveQueued = 0;
        LegacyPlannedWorldgenPlacements store = null;
        for (LegacyScriptedStructurePlacer.PlannedChild child : children) {
            // Each child's frame stack is its parent's frames plus its own, so every ancestor's
            // transform is applied when its target is built.
            List<TransformFrame> frames = new ArrayList<>(parent.targetFrames());
            frames.add(new TransformFrame(child.origin(), child.width(), child.length(), child.transform()));
            // The child inherits the parent's transform and generation type and sits one script
            // level deeper.
            Key childKey = new Key(parent.dimension(),
                    child.structure().id(),
                    child.origin().immutable(),
                    parent.transform(),
                    parent.generationType(),
                    parent.scriptDepth() + 1,
                    child.seed(),
                    child.variables(),
                    frames);
            ChunkBounds childBounds = childChunkBounds(level, childKey, child);
            if (liveQueued < 16 && worldgenAdmissionHasCapacity() && enqueue(childKey, child.estimatedBlocks(), childBounds)) {
                liveQueued++;
                accepted++;
                continue;
            }
            if (isPending(childKey)) {
                continue;
            }
            // The planned store is fetched only when the first overflow occurs.
            if (store == null) {
                store = LegacyPlannedWorldgenPlacements.get(level);
            }
            if (parkScriptChildOverflow(store, childKey, child, childBounds)) {
                accepted++;
            }
        }
        return accepted;
    }

    /**
     * Frames wrap the bulk server target in list order, so later frames wrap earlier ones.
     */
    private static LegacyPlacementTarget frameTarget(ServerLevel level, Key key) {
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
        // An identity transform returns the target unchanged, with no extra wrapper.
        return transform.isIdentity() ? target : new LegacyTransformedPlacementTarget(target, origin, width, length, transform);
    }

    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, LegacyBlockCollection blockCollection) {
        return chunkBounds(target, origin, blockCollection.width(), blockCollection.height(), blockCollection.length());
    }

    /**
     * The chunk range comes from six corners mapped through the target. floorDiv keeps negative
     * coordinates correct: x = -1 maps to chunk -1, not 0. For example, origin x = 30 with width 5
     * spans x 30..34, which is chunks 1..2.
     */
    private static ChunkBounds chunkBounds(LegacyPlacementTarget target, BlockPos origin, int width, int height, int length) {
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
        LegacyPlacementTarget frameTarget = frameTarget(level, key);
        LegacyPlacementTarget writeTarget = writeTarget(frameTarget, key.origin(), child.width(), child.length(), key.transform());
        return chunkBounds(writeTarget, key.origin(), child.width(), child.height(), child.length());
    }

    private static boolean parkScriptChildOverflow(
            LegacyPlannedWorldgenPlacements store,
            Key key,
            LegacyScriptedStructurePlacer.PlannedChild child,
            ChunkBounds bounds) {
        LegacyPlannedWorldgenPlacements.StoredPlacement stored = LegacyPlannedWorldgenPlacements.StoredPlacement.from(
                key, child.estimatedBlocks(), bounds, 0);
        // A full store drops the child. The skip is counted, the warning is throttled, and the
        // child is recorded as "planned-cap-skip" instead of being parked.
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

    /**
     * Scans row by row and returns false on the first unloaded chunk.
     */
    static boolean chunksLoaded(ServerLevel level, ChunkBounds bounds) {
        for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
            for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
                if (!chunkLoaded(level, chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

}

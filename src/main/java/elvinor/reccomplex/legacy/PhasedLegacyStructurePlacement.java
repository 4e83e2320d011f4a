/*
 * Places a legacy structure into a world target in resumable slices. The constructor builds the
 * placement plan and its helper data up front. Each step() call then runs a fixed chain of stages
 * under a work budget, and stops early when a write would stall on a chunk. Stages that walk the
 * plan share operationIndex as their cursor, and advance() resets it to zero on every stage
 * change. Counters accumulate across stages and become a PlacementResult once the stage reaches
 * DONE. snapshot() and restore() copy the stage, cursor, counters and report entries out and back
 * in, so a placement can continue from a saved point.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptMarkerBlockPlacer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resumable, step-wise placement state for a legacy structure.
 */
public final class PhasedLegacyStructurePlacement {
    private final LegacyStructure structure;
    private final LegacyPlacementTarget target;
    private final BlockPos origin;
    private final LegacyPlacementSettings settings;
    private final int width;
    private final int height;
    private final int length;
    private final LegacyConversionReport report;
    private final LegacyPlacementPlan plan;
    /**
     * World positions next to the plan whose states are refreshed in REFRESH_NEIGHBORS after the
     * plan's own SET_BLOCK positions. They are indexed after the plan operations, so in that stage
     * the cursor runs up to the operation count plus this list's size.
     */
    private final List<BlockPos> neighborRefreshHalo;
    /**
     * Local positions of redstone-triggerable script markers. NATURAL_FILL leaves SKIP_INTERNAL
     * operations at these positions out of internalMarkersSkipped, and REDSTONE_MARKERS places
     * these markers later.
     */
    private final Set<BlockPos> redstoneScriptMarkers;
    private final LegacyRuinsTransformer.Prepared ruins;
    private final LegacyBlockEntityImporter blockEntityImporter;
    private final LegacyEntityImporter entityImporter;
    /**
     * Modern block entity NBT keyed by local structure position, handed to each SET_BLOCKS
     * placement.
     */
    private final Map<BlockPos, CompoundTag> modernBlockEntities;
    /**
     * Shared with block placement and later with the block-entity importer. It is final and
     * mutable, so restore() clears and refills it instead of replacing it.
     */
    private final Set<BlockPos> createHandledBlockEntities = new HashSet<>();
    private final LegacyCreatePlacementContext createPlacement;
    /**
     * Plan operation indices that get a saved surface cap. The binary search in
     * firstSavedSurfaceCapCandidateAtOrAfter only works if these are in ascending order.
     */
    private final int[] savedSurfaceCapOperationIndices;

    private Stage stage = Stage.CLEAR_TO_AIR;
    /**
     * Meaning depends on the stage. It is a plan index in the walking stages. In
     * SAVED_SURFACE_CAPS it is one past the last handled plan index, which is converted back to an
     * array cursor. In REFRESH_NEIGHBORS it continues past the plan into the halo.
     */
    private int operationIndex;
    /**
     * Counts step() calls made while not yet DONE. Calls after completion return early and do not
     * increment it.
     */
    private int steps;
    /**
     * Set by a stage that found a write which would stall on a chunk. It ends the current step()
     * loop and is cleared at the start of the next call.
     */
    private boolean waitingForSafeWrite;
    private int blocksPlaced;
    private int airBlocksPlaced;
    private int missingBlocksReplaced;
    private int blocksSkipped;
    private int placeholdersPreserved;
    private int airCleared;
    private int naturalBlocksFilled;
    private int internalMarkersSkipped;
    private LegacyRuinsTransformer.Result ruinsResult;
    /**
     * The zeroed defaults let snapshot() and buildResult() run before the importer stages have
     * produced real results.
     */
    private LegacyBlockEntityImporter.Result blockEntityResult = new LegacyBlockEntityImporter.Result(0, 0);
    private LegacyEntityImporter.Result entityResult = new LegacyEntityImporter.Result(0, 0, 0);
    /**
     * Stays notImplemented until the stage reaches DONE, in step() or restore().
     */
    private LegacyStructurePlacer.PlacementResult result = LegacyStructurePlacer.PlacementResult.notImplemented();
    /**
     * Empty until RUINS_POST fills it. It lists positions whose block entities the importer must
     * not apply.
     */
    private Set<BlockPos> skippedBlockEntities = Set.of();

    public PhasedLegacyStructurePlacement(LegacyStructure structure,
                                          LegacyBlockCollection blockCollection,
                                          LegacyBlockStateResolver blockStateResolver,
                                          LegacyPlacementTarget target,
                                          BlockPos origin,
                                          LegacyPlacementSettings settings,
                                          LegacyConversionReport report) {
        this.structure = structure;
        this.origin = origin;
        this.settings = settings;
        this.width = blockCollection.width();
        this.height = blockCollection.height();
        this.length = blockCollection.length();
        this.report = report;
        // The transform warning goes into the report before any plan or ruins work records its own
        // entries.
        LegacyModernNbtPlacement.recordTransformWarning(structure, settings.transform(), report);
        // With a non-identity transform, every later write, read and stall check goes through the
        // transforming wrapper. That is why the seed, plan, halo, Create context and ruins
        // preparation below all take this.target rather than the raw parameter.
        this.target = settings.transform().isIdentity()
                ? target
                : new LegacyTransformedPlacementTarget(target, origin, blockCollection.width(), blockCollection.length(), settings.transform());
        this.plan = LegacyPlacementPlan.create(structure, blockCollection, blockStateResolver, settings, report,
                SimpleLegacyStructurePlacer.placementSeed(structure, this.target, origin));
        this.neighborRefreshHalo = SimpleLegacyStructurePlacer.neighborRefreshHalo(plan, this.target, origin);
        this.modernBlockEntities = LegacyModernNbtPlacement.blockEntitiesByLocalPosition(structure);
        this.createPlacement = LegacyCreatePlacementContext.create(structure, this.target, plan);
        this.savedSurfaceCapOperationIndices = LegacyNaturalTerrainBlender.savedSurfaceCapOperationIndices(plan, settings);
        this.redstoneScriptMarkers = LegacyScriptMarkerBlockPlacer.redstoneTriggerableMarkerPositions(structure);
        this.ruins = LegacyRuinsTransformer.prepare(structure, blockCollection, plan, this.target, origin, settings, report);
        // One item resolver and one entity resolver are shared by both importers.
        DirectLegacyItemResolver itemResolver = new DirectLegacyItemResolver();
        DirectLegacyEntityResolver entityResolver = new DirectLegacyEntityResolver();
        this.blockEntityImporter = new LegacyBlockEntityImporter(itemResolver, entityResolver);
        this.entityImporter = new LegacyEntityImporter(entityResolver, itemResolver);
    }

    /**
     * Runs stages in order until the budget is spent, a write would stall, or DONE is reached. A
     * single call can finish several stages. A budget of zero or less is raised to 1. One-shot
     * stages report their whole job as work, so the returned work can exceed the budget. Example:
     * with a budget of 100, CLEAR_TO_AIR finishes after 30 writes. NATURAL_AIR then reports 500
     * considered positions, so work becomes 530 and the loop ends.
     */
    public StepResult step(int maxBlockOperations) {
        if (stage == Stage.DONE) {
            return new StepResult(true, 0, steps);
        }
        steps++;
        // Clears the previous stall so this call tries again. The stalled operation is retried
        // because its stage left the cursor on it.
        waitingForSafeWrite = false;
        int budget = Math.max(1, maxBlockOperations);
        int work = 0;
        while (stage != Stage.DONE && work < budget && !waitingForSafeWrite) {
            work += switch (stage) {
                case CLEAR_TO_AIR -> stepClearToAir(budget - work);
                case NATURAL_AIR -> applyNaturalAir();
                case SET_BLOCKS -> stepSetBlocks(budget - work);
                case CREATE_COMPANIONS -> resolveCreateCompanions();
                case SAVED_SURFACE_CAPS -> stepSavedSurfaceCaps(budget - work);
                case NATURAL_FILL -> stepNaturalFill(budget - work);
                case NATURAL_TERRAIN -> applyNaturalTerrain();
                case RUINS_POST -> applyRuinsPost();
                case REFRESH_NEIGHBORS -> stepRefreshNeighbors(budget - work);
                case REDSTONE_MARKERS -> placeRedstoneMarkers();
                case BLOCK_ENTITIES -> importBlockEntities();
                case ENTITIES -> importEntities();
                case DONE -> 0;
            };
        }
        // The result is built only by the call that reaches DONE. Later calls return before this
        // point.
        if (stage == Stage.DONE) {
            result = buildResult();
        }
        return new StepResult(stage == Stage.DONE, work, steps, waitingForSafeWrite);
    }

    public LegacyStructurePlacer.PlacementResult result() {
        return result;
    }

    public int steps() {
        return steps;
    }

    /**
     * ruinsSnapshot is null until RUINS_POST has run. Report entries are included so restore() can
     * hand them back to a fresh report.
     */
    public Snapshot snapshot() {
        RuinsSnapshot ruinsSnapshot = ruinsResult == null ? null : RuinsSnapshot.from(ruinsResult);
        return new Snapshot(stage.name(), operationIndex, steps, blocksPlaced, airBlocksPlaced, missingBlocksReplaced, blocksSkipped,
                placeholdersPreserved, airCleared, naturalBlocksFilled, internalMarkersSkipped, ruinsSnapshot,
                blockEntityResult.applied(), blockEntityResult.skipped(), entityResult.placed(),
                entityResult.missingSkipped(), entityResult.corruptedSkipped(), skippedBlockEntities,
                createHandledBlockEntities,
                report.entries());
    }

    /**
     * A null snapshot leaves the state unchanged. An unknown or blank stage name falls back to
     * CLEAR_TO_AIR through the Snapshot record.
     */
    public void restore(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        stage = snapshot.stageValue();
        // Clamps the cursor to this instance's plan. Example: a plan with 200 operations, 40 halo
        // positions and a saved REFRESH_NEIGHBORS index of 260 gives 240. The next step then finds
        // nothing left and moves on to REDSTONE_MARKERS.
        int stageOperationCount = stage == Stage.REFRESH_NEIGHBORS
                ? plan.operations().size() + neighborRefreshHalo.size()
                : plan.operations().size();
        operationIndex = Math.max(0, Math.min(snapshot.operationIndex(), stageOperationCount));
        // Negative saved counters are raised to zero.
        steps = Math.max(0, snapshot.steps());
        blocksPlaced = Math.max(0, snapshot.blocksPlaced());
        airBlocksPlaced = Math.max(0, snapshot.airBlocksPlaced());
        missingBlocksReplaced = Math.max(0, snapshot.missingBlocksReplaced());
        blocksSkipped = Math.max(0, snapshot.blocksSkipped());
        placeholdersPreserved = Math.max(0, snapshot.placeholdersPreserved());
        airCleared = Math.max(0, snapshot.airCleared());
        naturalBlocksFilled = Math.max(0, snapshot.naturalBlocksFilled());
        internalMarkersSkipped = Math.max(0, snapshot.internalMarkersSkipped());
        ruinsResult = snapshot.ruins() == null ? null : snapshot.ruins().toResult();
        blockEntityResult = new LegacyBlockEntityImporter.Result(
                Math.max(0, snapshot.blockEntitiesApplied()), Math.max(0, snapshot.blockEntitiesSkipped()));
        entityResult = new LegacyEntityImporter.Result(
                Math.max(0, snapshot.entitiesPlaced()), Math.max(0, snapshot.entitiesMissingSkipped()),
                Math.max(0, snapshot.entitiesCorruptedSkipped()));
        skippedBlockEntities = Set.copyOf(snapshot.skippedBlockEntities());
        createHandledBlockEntities.clear();
        createHandledBlockEntities.addAll(snapshot.createHandledBlockEntities());
        // Hands the saved report entries back to the report that was passed to the constructor.
        report.recordAll(snapshot.reportEntries());
        // The result is rebuilt only when the snapshot was taken at DONE.
        result = stage == Stage.DONE ? buildResult() : LegacyStructurePlacer.PlacementResult.notImplemented();
    }

    public LegacyStructure structure() {
        return structure;
    }

    public BlockPos origin() {
        return origin;
    }

    public LegacyPlacementSettings settings() {
        return settings;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int length() {
        return length;
    }

    /**
     * Walks the whole plan but acts only on CLEAR_TO_AIR operations. Other kinds and positions the
     * target refuses cost no budget, so one call can scan many operations. A refused setBlock
     * counts as skipped. Each attempted write costs one unit of work.
     */
    private int stepClearToAir(int budget) {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget) {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR) {
                continue;
            }
            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos)) {
                continue;
            }
            if (target.setBlock(targetPos, Blocks.AIR.defaultBlockState())) {
                airCleared++;
                airBlocksPlaced++;
            } else {
                blocksSkipped++;
            }
            work++;
        }
        // The stage advances only once the cursor has passed the last operation. A call that runs
        // out of budget keeps the stage for the next step.
        if (operationIndex >= plan.operations().size()) {
            advance(Stage.NATURAL_AIR);
        }
        return work;
    }

    /**
     * One-shot stage. Cleared blocks count both as air cleared and as air placed. It reports at
     * least 1 unit so the stage counts as work even when nothing was considered.
     */
    private int applyNaturalAir() {
        LegacyNaturalAirCleaner.Result naturalAir = LegacyNaturalAirCleaner.apply(structure, plan, target, origin, report,
                settings.generationType());
        airCleared += naturalAir.cleared();
        airBlocksPlaced += naturalAir.cleared();
        blocksSkipped += naturalAir.skipped();
        advance(Stage.SET_BLOCKS);
        return Math.max(1, naturalAir.considered());
    }

    /**
     * Handles SET_BLOCK and SET_INTERNAL_AIR operations. The cursor advances only after an
     * operation is handled or skipped. A stall therefore returns with the cursor still on the same
     * operation, and the next step retries it.
     */
    private int stepSetBlocks(int budget) {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget) {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR) {
                operationIndex++;
                continue;
            }
            // Positions the ruins preparation chose to drop are passed over without writing and
            // without using budget.
            if (ruins.skips(operation.localPos())) {
                operationIndex++;
                continue;
            }
            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos)) {
                operationIndex++;
                continue;
            }
            // The stall check comes before deferral and placement, so nothing is written for an
            // operation that must wait.
            if (!target.canPlaceWithoutChunkStall(targetPos, operation.state())) {
                waitingForSafeWrite = true;
                return work;
            }
            // Deferred operations cost budget now. They are written later, in CREATE_COMPANIONS.
            if (createPlacement.shouldDefer(operation)) {
                createPlacement.defer(operation, targetPos);
                operationIndex++;
                work++;
                continue;
            }
            if (SimpleLegacyStructurePlacer.placeOperationBlock(structure, target, operation, targetPos, modernBlockEntities,
                    createHandledBlockEntities, createPlacement, report)) {
                // A successful fallback placement counts once as placed, or as air if its state is
                // air, and once more as a missing block replaced.
                if (operation.state().isAir()) {
                    airBlocksPlaced++;
                } else {
                    blocksPlaced++;
                }
                if (operation.fallback()) {
                    missingBlocksReplaced++;
                }
            } else {
                blocksSkipped++;
            }
            operationIndex++;
            work++;
        }
        if (operationIndex >= plan.operations().size()) {
            advance(Stage.CREATE_COMPANIONS);
        }
        return work;
    }

    /**
     * One-shot stage that writes every operation deferred during SET_BLOCKS and adds its counters.
     * The reported work is placed plus air plus skipped, with at least 1.
     */
    private int resolveCreateCompanions() {
        LegacyCreatePlacementContext.PlacementCounters counters = createPlacement.resolveDeferred(target);
        blocksPlaced += counters.blocksPlaced;
        airBlocksPlaced += counters.airBlocksPlaced;
        missingBlocksReplaced += counters.missingBlocksReplaced;
        blocksSkipped += counters.blocksSkipped;
        airCleared += counters.airCleared;
        advance(Stage.SAVED_SURFACE_CAPS);
        return Math.max(1, counters.blocksPlaced + counters.airBlocksPlaced + counters.blocksSkipped);
    }

    /**
     * Works on the sorted candidate array, not on the plan. The cursor is recovered from
     * operationIndex by binary search, and after each candidate operationIndex becomes that plan
     * index plus one. Example: with indices [3, 8, 15], the cap at 3 sets operationIndex to 4,
     * then a stall at 8 sets it back to 8. The next call's search then lands on 8 again.
     */
    private int stepSavedSurfaceCaps(int budget) {
        int work = 0;
        int candidateCursor = firstSavedSurfaceCapCandidateAtOrAfter(operationIndex);
        while (candidateCursor < savedSurfaceCapOperationIndices.length && work < budget) {
            int candidateOperationIndex = savedSurfaceCapOperationIndices[candidateCursor++];
            LegacyPlacementPlan.Operation operation = plan.operations().get(candidateOperationIndex);
            operationIndex = candidateOperationIndex + 1;
            BlockPos targetPos = operation.target(origin);
            BlockPos above = targetPos.above();
            // The cap goes on the block above the planned position. If the target refuses that
            // position, the candidate is dropped without using budget.
            if (!target.allowsWrite(above)) {
                continue;
            }
            // Snow is only the probe state for the stall check. The cap actually written comes
            // from applySavedSurfaceCap.
            if (!target.canPlaceWithoutChunkStall(above, Blocks.SNOW.defaultBlockState())) {
                operationIndex = candidateOperationIndex;
                waitingForSafeWrite = true;
                return work;
            }
            LegacyNaturalTerrainBlender.applySavedSurfaceCap(target, targetPos, operation.state());
            work++;
        }
        if (candidateCursor >= savedSurfaceCapOperationIndices.length) {
            advance(Stage.NATURAL_FILL);
        }
        return work;
    }

    /**
     * Lower-bound binary search returning the first array slot whose plan index is at least the
     * given one. It returns the array length when every index is smaller. Example: [3, 8, 15] with
     * 4 gives 1, and with 0 gives 0, which is where advance() leaves every new stage.
     */
    private int firstSavedSurfaceCapCandidateAtOrAfter(int planOperationIndex) {
        int low = 0;
        int high = savedSurfaceCapOperationIndices.length;
        while (low < high) {
            // The unsigned shift halves the sum without the overflow that a plain division could
            // hit on large indices.
            int middle = (low + high) >>> 1;
            if (savedSurfaceCapOperationIndices[middle] < planOperationIndex) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Only NATURAL_FILL operations cost budget. PRESERVE_WORLD and SKIP_INTERNAL operations are
     * merely counted. If the target refuses a position, the continue inside the switch moves the
     * while loop on to the next operation without counting work.
     */
    private int stepNaturalFill(int budget) {
        int work = 0;
        while (operationIndex < plan.operations().size() && work < budget) {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex++);
            switch (operation.kind()) {
                case PRESERVE_WORLD -> placeholdersPreserved++;
                case SKIP_INTERNAL -> {
                    if (!redstoneScriptMarkers.contains(operation.localPos())) {
                        internalMarkersSkipped++;
                    }
                }
                case NATURAL_FILL -> {
                    BlockPos targetPos = operation.target(origin);
                    if (!target.allowsWrite(targetPos)) {
                        continue;
                    }
                    // When the existing block should not be replaced by natural terrain, it is
                    // kept and counted as a preserved placeholder, and it still uses one unit of
                    // budget.
                    if (!SimpleLegacyStructurePlacer.shouldFillNatural(target.getBlockState(targetPos))) {
                        placeholdersPreserved++;
                        work++;
                        continue;
                    }
                    BlockState naturalState = LegacyNaturalTerrainBlender.naturalBlock(target, targetPos, false);
                    // The surface cap is applied only after the natural block was actually
                    // written. A refused write counts as skipped.
                    if (target.setBlock(targetPos, naturalState)) {
                        LegacyNaturalTerrainBlender.applySurfaceCap(target, targetPos, naturalState);
                        naturalBlocksFilled++;
                        blocksPlaced++;
                    } else {
                        blocksSkipped++;
                    }
                    work++;
                }
                default -> {
                }
            }
        }
        if (operationIndex >= plan.operations().size()) {
            advance(Stage.NATURAL_TERRAIN);
        }
        return work;
    }

    /**
     * One-shot terrain blending pass. Its filled blocks also count as placed blocks, and it
     * reports at least 1 unit of work.
     */
    private int applyNaturalTerrain() {
        LegacyNaturalTerrainBlender.Result naturalExpansion = LegacyNaturalTerrainBlender.apply(structure, plan, target, origin,
                report, settings.generationType());
        naturalBlocksFilled += naturalExpansion.filled();
        blocksPlaced += naturalExpansion.filled();
        blocksSkipped += naturalExpansion.skipped();
        advance(Stage.RUINS_POST);
        return Math.max(1, naturalExpansion.considered());
    }

    /**
     * Stores the ruins result, which later supplies relocated block entity targets and the ruins
     * counters in buildResult. The positions that were skipped, set falling or lost an unsupported
     * attachment are merged into the set the block-entity importer must leave out.
     */
    private int applyRuinsPost() {
        ruinsResult = ruins.applyPostPlacement(plan, target, origin);
        skippedBlockEntities = SimpleLegacyStructurePlacer.combine(
                ruins.skippedOrFallingBlocks(), ruinsResult.unsupportedAttachmentBlocks());
        advance(Stage.REFRESH_NEIGHBORS);
        return Math.max(1, ruinsResult.fallingBlocks() + ruinsResult.erodedBlocks() + ruinsResult.decorationsPlaced()
                + ruinsResult.unsupportedAttachmentsRemoved());
    }

    /**
     * The cursor runs over the plan's SET_BLOCK operations first, then over the halo. Example:
     * with 100 operations and 12 halo positions, an index of 105 refers to halo entry 5. Plan
     * positions need allowsWrite, while halo positions need allowsPostPlacementRefresh.
     */
    private int stepRefreshNeighbors(int budget) {
        int work = 0;
        int operationCount = plan.operations().size();
        int refreshCount = operationCount + neighborRefreshHalo.size();
        while (operationIndex < refreshCount && work < budget) {
            boolean neighboringWorldState = operationIndex >= operationCount;
            LegacyPlacementPlan.Operation operation = neighboringWorldState
                    ? null
                    : plan.operations().get(operationIndex);
            if (!neighboringWorldState && operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK) {
                operationIndex++;
                continue;
            }
            BlockPos targetPos = neighboringWorldState
                    ? neighborRefreshHalo.get(operationIndex - operationCount)
                    : operation.target(origin);
            boolean allowed = neighboringWorldState
                    ? target.allowsPostPlacementRefresh(targetPos)
                    : target.allowsWrite(targetPos);
            if (!allowed) {
                operationIndex++;
                continue;
            }
            BlockState currentState = target.getBlockState(targetPos);
            // Halo positions always pass true for the final argument. Plan positions pass their
            // operation's explicitState flag.
            BlockState refreshedState = SimpleLegacyStructurePlacer.refreshNeighborDerivedState(
                    currentState, target, targetPos, neighboringWorldState || operation.explicitState());
            // Only plan positions whose state changes are checked for a chunk stall. Halo writes
            // go through setPostPlacementRefresh without that check.
            if (!neighboringWorldState && !refreshedState.equals(currentState)
                    && !target.canPlaceWithoutChunkStall(targetPos, refreshedState)) {
                waitingForSafeWrite = true;
                return work;
            }
            if (!refreshedState.equals(currentState)) {
                if (neighboringWorldState) {
                    target.setPostPlacementRefresh(targetPos, refreshedState);
                } else {
                    target.setBlock(targetPos, refreshedState);
                }
            }
            // A position whose state did not change is still counted as work.
            operationIndex++;
            work++;
        }
        if (operationIndex >= refreshCount) {
            advance(Stage.REDSTONE_MARKERS);
        }
        return work;
    }

    /**
     * One-shot stage. Placed markers count toward blocksPlaced and refused ones toward
     * blocksSkipped.
     */
    private int placeRedstoneMarkers() {
        LegacyScriptMarkerBlockPlacer.Result redstoneMarkers = LegacyScriptMarkerBlockPlacer.placeRedstoneTriggerableMarkers(
                structure,
                target,
                origin,
                report
        );
        blocksPlaced += redstoneMarkers.placed();
        blocksSkipped += redstoneMarkers.skipped();
        advance(Stage.BLOCK_ENTITIES);
        return Math.max(1, redstoneMarkers.placed() + redstoneMarkers.skipped());
    }

    /**
     * One-shot stage. It depends on RUINS_POST having filled skippedBlockEntities and ruinsResult,
     * and on SET_BLOCKS having used createHandledBlockEntities.
     */
    private int importBlockEntities() {
        blockEntityResult = blockEntityImporter.apply(structure, target, origin,
                skippedBlockEntities, relocatedBlockEntityTargets(), createHandledBlockEntities, report);
        advance(Stage.ENTITIES);
        return Math.max(1, blockEntityResult.applied() + blockEntityResult.skipped());
    }

    /**
     * Last stage. It moves the placement to DONE, so the calling step() builds the result.
     */
    private int importEntities() {
        entityResult = entityImporter.apply(structure, target, origin, report);
        advance(Stage.DONE);
        return Math.max(1, entityResult.placed() + entityResult.missingSkipped() + entityResult.corruptedSkipped());
    }

    /**
     * Returns an empty map when no ruins result exists, as before RUINS_POST or after restoring a
     * snapshot without one.
     */
    private Map<BlockPos, BlockPos> relocatedBlockEntityTargets() {
        return ruinsResult == null ? Map.of() : ruinsResult.relocatedBlockEntityTargets();
    }

    /**
     * Every stage starts with its cursor at 0. SAVED_SURFACE_CAPS depends on this so that its
     * search starts at the first candidate.
     */
    private void advance(Stage next) {
        stage = next;
        operationIndex = 0;
    }

    private LegacyStructurePlacer.PlacementResult buildResult() {
        // A missing ruins result is replaced by an all-zero one, so the result can be built
        // without it.
        LegacyRuinsTransformer.Result safeRuinsResult = ruinsResult == null
                ? new LegacyRuinsTransformer.Result(0, 0, 0, 0, 0, 0, 0, Set.of(), Map.of())
                : ruinsResult;
        return new LegacyStructurePlacer.PlacementResult(blocksPlaced, airBlocksPlaced, missingBlocksReplaced,
                blocksSkipped, blockEntityResult.applied(), blockEntityResult.skipped(),
                entityResult.placed(), entityResult.missingSkipped(), entityResult.corruptedSkipped(),
                placeholdersPreserved, airCleared, naturalBlocksFilled, internalMarkersSkipped,
                safeRuinsResult.skippedBlocks(), safeRuinsResult.fallingBlocks(), safeRuinsResult.fallenBlocks(),
                safeRuinsResult.fallSkipped(), safeRuinsResult.erodedBlocks(), safeRuinsResult.decorationsPlaced(),
                safeRuinsResult.unsupportedAttachmentsRemoved());
    }

    public record StepResult(boolean complete, int workDone, int steps, boolean waitingForSafeWrite) {
        /**
         * Used for the early return after DONE, which never waits for a write.
         */
        public StepResult(boolean complete, int workDone, int steps) {
            this(complete, workDone, steps, false);
        }
    }

    public record Snapshot(String stage, int operationIndex, int steps, int blocksPlaced, int airBlocksPlaced,
                           int missingBlocksReplaced, int blocksSkipped, int placeholdersPreserved, int airCleared,
                           int naturalBlocksFilled, int internalMarkersSkipped, RuinsSnapshot ruins,
                           int blockEntitiesApplied, int blockEntitiesSkipped, int entitiesPlaced,
                           int entitiesMissingSkipped, int entitiesCorruptedSkipped,
                           Set<BlockPos> skippedBlockEntities, Set<BlockPos> createHandledBlockEntities,
                           List<LegacyConversionReport.Entry> reportEntries) {
        /**
         * Builds a snapshot without Create-handled positions, so that set becomes empty.
         */
        public Snapshot(String stage, int operationIndex, int steps, int blocksPlaced, int airBlocksPlaced,
                        int missingBlocksReplaced, int blocksSkipped, int placeholdersPreserved, int airCleared,
                        int naturalBlocksFilled, int internalMarkersSkipped, RuinsSnapshot ruins,
                        int blockEntitiesApplied, int blockEntitiesSkipped, int entitiesPlaced,
                        int entitiesMissingSkipped, int entitiesCorruptedSkipped,
                        Set<BlockPos> skippedBlockEntities,
                        List<LegacyConversionReport.Entry> reportEntries) {
            this(stage, operationIndex, steps, blocksPlaced, airBlocksPlaced, missingBlocksReplaced, blocksSkipped,
                    placeholdersPreserved, airCleared, naturalBlocksFilled, internalMarkersSkipped, ruins,
                    blockEntitiesApplied, blockEntitiesSkipped, entitiesPlaced, entitiesMissingSkipped,
                    entitiesCorruptedSkipped, skippedBlockEntities, Set.of(), reportEntries);
        }

        /**
         * Replaces a null or blank stage with CLEAR_TO_AIR and null collections with empty ones.
         * The copies keep later changes to the source collections out of the snapshot.
         */
        public Snapshot {
            stage = stage == null || stage.isBlank() ? Stage.CLEAR_TO_AIR.name() : stage;
            skippedBlockEntities = skippedBlockEntities == null ? Set.of() : Set.copyOf(skippedBlockEntities);
            createHandledBlockEntities = createHandledBlockEntities == null
                    ? Set.of()
                    : Set.copyOf(createHandledBlockEntities);
            reportEntries = reportEntries == null ? List.of() : List.copyOf(reportEntries);
        }

        /**
         * Stage.valueOf throws IllegalArgumentException for a name outside the enum. Such a name
         * restarts placement at CLEAR_TO_AIR instead of failing the restore.
         */
        private Stage stageValue() {
            try {
                return Stage.valueOf(stage);
            } catch (IllegalArgumentException exception) {
                return Stage.CLEAR_TO_AIR;
            }
        }
    }

    /**
     * Field-for-field copy of the ruins result. from() and toResult() convert in both directions,
     * so the result survives a snapshot and restore.
     */
    public record RuinsSnapshot(int skippedBlocks, int fallingBlocks, int fallenBlocks, int fallSkipped,
                                int erodedBlocks, int decorationsPlaced, int unsupportedAttachmentsRemoved,
                                Set<BlockPos> unsupportedAttachmentBlocks,
                                Map<BlockPos, BlockPos> relocatedBlockEntityTargets) {
        public RuinsSnapshot {
            unsupportedAttachmentBlocks = unsupportedAttachmentBlocks == null
                    ? Set.of()
                    : Set.copyOf(unsupportedAttachmentBlocks);
            relocatedBlockEntityTargets = relocatedBlockEntityTargets == null
                    ? Map.of()
                    : Map.copyOf(relocatedBlockEntityTargets);
        }

        private static RuinsSnapshot from(LegacyRuinsTransformer.Result result) {
            return new RuinsSnapshot(result.skippedBlocks(), result.fallingBlocks(), result.fallenBlocks(),
                    result.fallSkipped(), result.erodedBlocks(), result.decorationsPlaced(),
                    result.unsupportedAttachmentsRemoved(), result.unsupportedAttachmentBlocks(),
                    result.relocatedBlockEntityTargets());
        }

        private LegacyRuinsTransformer.Result toResult() {
            return new LegacyRuinsTransformer.Result(skippedBlocks, fallingBlocks, fallenBlocks, fallSkipped,
                    erodedBlocks, decorationsPlaced, unsupportedAttachmentsRemoved, unsupportedAttachmentBlocks,
                    relocatedBlockEntityTargets);
        }
    }

    /**
     * The order here matches the transitions hard-coded in the advance() calls. Reordering these
     * constants does not change the order in which stages run.
     */
    private enum Stage {
        CLEAR_TO_AIR,
        NATURAL_AIR,
        SET_BLOCKS,
        CREATE_COMPANIONS,
        SAVED_SURFACE_CAPS,
        NATURAL_FILL,
        NATURAL_TERRAIN,
        RUINS_POST,
        REFRESH_NEIGHBORS,
        REDSTONE_MARKERS,
        BLOCK_ENTITIES,
        ENTITIES,
        DONE
    }
}

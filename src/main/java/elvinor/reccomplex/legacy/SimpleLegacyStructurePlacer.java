/*
 * Places a legacy structure into a placement target in a fixed series of passes. It clears planned
 * air, runs the natural air cleaner, sets planned blocks (some deferred to a Create placement
 * context), fills natural terrain, runs ruins post-processing, re-derives neighbor-dependent block
 * states, places redstone markers, and finally imports block entities and entities. Each pass adds
 * to local counters that end up in one PlacementResult. A non-identity transform wraps the target
 * before the plan is built, so every later read and write goes through the wrapper. A
 * LegacyStructureLoadException thrown inside the try is recorded in the report and turned into a
 * not-implemented result.
 */
package elvinor.reccomplex.legacy;

import elvinor.reccomplex.block.LegacyScriptMarkerBlockPlacer;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusPlantBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Holds only the three collaborators, fixed at construction; every other constructor ends in the
 * three-argument one.
 */
public final class SimpleLegacyStructurePlacer implements LegacyStructurePlacer {
    private final LegacyBlockStateResolver blockStateResolver;
    private final LegacyBlockEntityImporter blockEntityImporter;
    private final LegacyEntityImporter entityImporter;

    /**
     * Builds one direct item resolver and one direct entity resolver, and the private constructor
     * below shares both instances between the two importers.
     */
    public SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver) {
        this(blockStateResolver, new DirectLegacyItemResolver(), new DirectLegacyEntityResolver());
    }

    private SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver, LegacyItemResolver itemResolver,
                                        LegacyEntityResolver entityResolver) {
        // The two importers take the same resolvers in opposite parameter order: item then entity
        // for block entities, entity then item for entities.
        this(blockStateResolver,
                new LegacyBlockEntityImporter(itemResolver, entityResolver),
                new LegacyEntityImporter(entityResolver, itemResolver));
    }

    /**
     * Keeps the caller's block entity importer; the entity importer gets its own fresh direct
     * resolvers, not shared with that importer.
     */
    public SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver, LegacyBlockEntityImporter blockEntityImporter) {
        this(blockStateResolver, blockEntityImporter,
                new LegacyEntityImporter(new DirectLegacyEntityResolver(), new DirectLegacyItemResolver()));
    }

    public SimpleLegacyStructurePlacer(LegacyBlockStateResolver blockStateResolver,
                                       LegacyBlockEntityImporter blockEntityImporter,
                                       LegacyEntityImporter entityImporter) {
        this.blockStateResolver = blockStateResolver;
        this.blockEntityImporter = blockEntityImporter;
        this.entityImporter = entityImporter;
    }

    @Override
    public PlacementResult place(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin,
                                 LegacyPlacementSettings settings, LegacyConversionReport report) {
        try {
            // The catch at the end covers the whole try, so a load exception here returns before
            // anything is written.
            LegacyBlockCollection blockCollection = LegacyBlockCollectionReader.read(structure.worldData());
            LegacyModernNbtPlacement.recordTransformWarning(structure, settings.transform(), report);
            // The wrap happens before the plan and the seed are made, so placementSeed reads the
            // dimension through the wrapped target. The wrapper gets the collection's width and
            // length along with the origin.
            if (!settings.transform().isIdentity()) {
                target = new LegacyTransformedPlacementTarget(target, origin,
                        blockCollection.width(), blockCollection.length(), settings.transform());
            }
            // With the seed from placementSeed, placing the same structure id in the same
            // dimension at the same origin hands the plan the same seed each time.
            LegacyPlacementPlan plan = LegacyPlacementPlan.create(structure, blockCollection, blockStateResolver, settings, report,
                    placementSeed(structure, target, origin));
            // Block-entity NBT keyed by local position; placeOperationBlock looks it up per
            // SET_BLOCK operation and gets null where none exists.
            Map<BlockPos, CompoundTag> modernBlockEntities = LegacyModernNbtPlacement.blockEntitiesByLocalPosition(structure);
            // Filled with local positions whose block entity NBT was already handled during modern
            // schematic placement, then handed to the block entity importer.
            Set<BlockPos> createHandledBlockEntities = new HashSet<>();
            LegacyCreatePlacementContext createPlacement = LegacyCreatePlacementContext.create(structure, target, plan);
            // Collected up front so the SKIP_INTERNAL count below can leave out these markers,
            // which placeRedstoneTriggerableMarkers writes near the end.
            Set<BlockPos> redstoneScriptMarkers =
                    LegacyScriptMarkerBlockPlacer.redstoneTriggerableMarkerPositions(structure);
            // Prepared before any write; its skips set filters the block pass and its
            // post-placement step runs after natural expansion.
            LegacyRuinsTransformer.Prepared ruins = LegacyRuinsTransformer.prepare(
                    structure, blockCollection, plan, target, origin, settings, report);

            int blocksPlaced = 0;
            int airBlocksPlaced = 0;
            int missingBlocksReplaced = 0;
            int blocksSkipped = 0;
            int placeholdersPreserved = 0;
            int airCleared = 0;
            int naturalBlocksFilled = 0;
            int internalMarkersSkipped = 0;

            // Air-clearing pass, run before any SET_BLOCK or SET_INTERNAL_AIR write. A successful
            // clear counts in both airCleared and airBlocksPlaced, and a refused setBlock counts
            // as skipped.
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR) continue;

                BlockPos targetPos = operation.target(origin);
                // Positions the target does not allow are dropped without touching any counter,
                // here and in every later pass.
                if (!target.allowsWrite(targetPos)) continue;

                if (target.setBlock(targetPos, Blocks.AIR.defaultBlockState())) {
                    airCleared++;
                    airBlocksPlaced++;
                } else {
                    blocksSkipped++;
                }
            }

            LegacyNaturalAirCleaner.Result naturalAir = LegacyNaturalAirCleaner.apply(
                    structure, plan, target, origin, report, settings.generationType());
            // Natural air clearing is counted like a CLEAR_TO_AIR write: once in airCleared and
            // once in airBlocksPlaced.
            airCleared += naturalAir.cleared();
            airBlocksPlaced += naturalAir.cleared();
            blocksSkipped += naturalAir.skipped();

            // Block pass for SET_BLOCK and SET_INTERNAL_AIR. Positions the ruins step skips are
            // filtered by local position first, then write permission, then Create deferral.
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                        && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR) continue;
                if (ruins.skips(operation.localPos())) continue;

                BlockPos targetPos = operation.target(origin);
                if (!target.allowsWrite(targetPos)) continue;

                // Deferred operations are not counted here; resolveDeferred returns their counters
                // after the loop.
                if (createPlacement.shouldDefer(operation)) {
                    createPlacement.defer(operation, targetPos);
                    continue;
                }

                // An air state counts as an air block and anything else as a placed block. A
                // fallback operation also adds to missingBlocksReplaced, so it appears in two
                // counters.
                if (placeOperationBlock(structure, target, operation, targetPos, modernBlockEntities, createHandledBlockEntities, createPlacement, report)) {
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
            }
            // Resolved only after every non-deferred operation of the block pass has been written.
            // Its counters are added to the same totals, including airCleared.
            LegacyCreatePlacementContext.PlacementCounters createCounters = createPlacement.resolveDeferred(target);
            blocksPlaced += createCounters.blocksPlaced;
            airBlocksPlaced += createCounters.airBlocksPlaced;
            missingBlocksReplaced += createCounters.missingBlocksReplaced;
            blocksSkipped += createCounters.blocksSkipped;
            airCleared += createCounters.airCleared;

            // Saved surface caps go on after the block pass and before the NATURAL_FILL writes
            // below.
            LegacyNaturalTerrainBlender.applySavedSurfaceCaps(plan, target, origin, settings);

            // Counting and natural-fill pass. PRESERVE_WORLD and SKIP_INTERNAL operations are only
            // counted here; only NATURAL_FILL writes.
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                if (operation.kind() == LegacyPlacementPlan.OperationKind.PRESERVE_WORLD) {
                    placeholdersPreserved++;
                } else if (operation.kind() == LegacyPlacementPlan.OperationKind.SKIP_INTERNAL) {
                    // Redstone-triggerable markers are left out of this count because they are
                    // placed later.
                    if (!redstoneScriptMarkers.contains(operation.localPos())) {
                        internalMarkersSkipped++;
                    }
                } else if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL) {
                    BlockPos targetPos = operation.target(origin);
                    if (!target.allowsWrite(targetPos)) continue;

                    // When the block already in the world cannot be replaced naturally, it is kept
                    // and counted as a preserved placeholder, not as skipped.
                    if (!shouldFillNatural(target.getBlockState(targetPos))) {
                        placeholdersPreserved++;
                        continue;
                    }

                    BlockState naturalState = LegacyNaturalTerrainBlender.naturalBlock(target, targetPos, false);
                    if (target.setBlock(targetPos, naturalState)) {
                        // The surface cap is applied only after a successful write. Each fill
                        // counts in both naturalBlocksFilled and blocksPlaced.
                        LegacyNaturalTerrainBlender.applySurfaceCap(target, targetPos, naturalState);
                        naturalBlocksFilled++;
                        blocksPlaced++;
                    } else {
                        blocksSkipped++;
                    }
                }
            }

            LegacyNaturalTerrainBlender.Result naturalExpansion = LegacyNaturalTerrainBlender.apply(
                    structure, plan, target, origin, report, settings.generationType());
            naturalBlocksFilled += naturalExpansion.filled();
            // Expansion fills are counted the same way as NATURAL_FILL writes: in
            // naturalBlocksFilled and in blocksPlaced.
            blocksPlaced += naturalExpansion.filled();
            blocksSkipped += naturalExpansion.skipped();

            // Runs after all block and terrain writes. Its result supplies the unsupported
            // attachments and relocated block entity targets used by the block entity import.
            LegacyRuinsTransformer.Result ruinsResult = ruins.applyPostPlacement(plan, target, origin);
            // Runs after the ruins step and before the markers and block entities, so connection
            // states are computed against the blocks written so far.
            refreshNeighborDerivedStates(plan, target, origin);
            LegacyScriptMarkerBlockPlacer.Result redstoneMarkers = LegacyScriptMarkerBlockPlacer.placeRedstoneTriggerableMarkers(
                    structure, target, origin, report);
            blocksPlaced += redstoneMarkers.placed();
            blocksSkipped += redstoneMarkers.skipped();

            // Positions the ruins step skipped or made fall, plus removed unsupported attachments,
            // are passed to the importer as one set.
            Set<BlockPos> skippedBlockEntities = combine(ruins.skippedOrFallingBlocks(), ruinsResult.unsupportedAttachmentBlocks());
            LegacyBlockEntityImporter.Result blockEntityResult = blockEntityImporter.apply(structure, target, origin,
                    skippedBlockEntities, ruinsResult.relocatedBlockEntityTargets(), createHandledBlockEntities, report);
            LegacyEntityImporter.Result entityResult = entityImporter.apply(structure, target, origin, report);

            // Arguments are positional, so their order must match PlacementResult's constructor;
            // the ruins counters come straight from ruinsResult.
            return new PlacementResult(
                    blocksPlaced,
                    airBlocksPlaced,
                    missingBlocksReplaced,
                    blocksSkipped,
                    blockEntityResult.applied(),
                    blockEntityResult.skipped(),
                    entityResult.placed(),
                    entityResult.missingSkipped(),
                    entityResult.corruptedSkipped(),
                    placeholdersPreserved,
                    airCleared,
                    naturalBlocksFilled,
                    internalMarkersSkipped,
                    ruinsResult.skippedBlocks(),
                    ruinsResult.fallingBlocks(),
                    ruinsResult.fallenBlocks(),
                    ruinsResult.fallSkipped(),
                    ruinsResult.erodedBlocks(),
                    ruinsResult.decorationsPlaced(),
                    ruinsResult.unsupportedAttachmentsRemoved()
            );
        } catch (LegacyStructureLoadException e) {
            // The loader's message is recorded under the structure id. Nothing written earlier in
            // the try is undone here.
            report.recordUnresolvedNbt(structure.id(), e.getMessage());
            return PlacementResult.notImplemented();
        }
    }

    static boolean shouldFillNatural(BlockState state) {
        // Delegates to the terrain blender so NATURAL_FILL uses the same replaceability rule as
        // that class.
        return LegacyNaturalTerrainBlender.canReplaceNaturally(state);
    }

    /**
     * When one set is empty, the other is returned as-is, with no copy made. Otherwise the result
     * is a new unmodifiable union; for example, {a} and {b} give {a, b}, while {a} and {} give the
     * first set itself.
     */
    static Set<BlockPos> combine(Set<BlockPos> first, Set<BlockPos> second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;

        java.util.HashSet<BlockPos> combined = new java.util.HashSet<>(first);
        combined.addAll(second);
        return Set.copyOf(combined);
    }

    static boolean placeOperationBlock(LegacyStructure structure, LegacyPlacementTarget target, LegacyPlacementPlan.Operation operation,
                                       BlockPos targetPos, Map<BlockPos, CompoundTag> modernBlockEntities,
                                       Set<BlockPos> createHandledBlockEntities, LegacyConversionReport report) {
        // Uses a disabled Create context, so nothing is deferred or recorded for Create.
        return placeOperationBlock(structure, target, operation, targetPos, modernBlockEntities,
                createHandledBlockEntities, LegacyCreatePlacementContext.disabled(), report);
    }

    static boolean placeOperationBlock(LegacyStructure structure, LegacyPlacementTarget target,
                                       LegacyPlacementPlan.Operation operation,
                                       BlockPos targetPos, Map<BlockPos, CompoundTag> modernBlockEntities,
                                       Set<BlockPos> createHandledBlockEntities, LegacyCreatePlacementContext createPlacement,
                                       LegacyConversionReport report) {
        // Only SET_BLOCK operations of structures that use modern NBT placement go through
        // placeModernSchematicBlock with their block-entity NBT. SET_INTERNAL_AIR and other
        // structures fall through to a plain setBlock.
        if (operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && LegacyModernStructureNbt.usesModernNbtPlacement(structure)) {
            CompoundTag blockEntityNbt = modernBlockEntities.get(operation.localPos());
            LegacyPlacementTarget.ModernSchematicPlacementResult result = target.placeModernSchematicBlock(
                    targetPos, operation.legacyBlockId(), operation.state(), blockEntityNbt, report);
            // A position is marked handled only if the block was placed, the target reports it
            // handled the block entity, and NBT existed. That keeps the importer from applying the
            // same NBT a second time.
            if (result.placed() && result.blockEntityHandled() && blockEntityNbt != null) {
                createHandledBlockEntities.add(operation.localPos());
            }
            // Recorded whether or not placement succeeded, so the Create context sees every modern
            // write attempt.
            createPlacement.recordPlacement(operation, targetPos, result);
            return result.placed();
        }
        return target.setBlock(targetPos, operation.state());
    }

    // Deterministic seed mixed from the structure id, the dimension and the origin.
    public static long placementSeed(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin) {
        long seed = 5927686341504552001L;
        // The int hash codes widen to long before the multiplication, and overflow wraps silently.
        // The three terms are XORed in, so changing any one of id, dimension or origin changes the
        // seed.
        seed ^= structure.id().hashCode() * -7046029254386353131L;
        seed ^= target.dimension().identifier().toString().hashCode() * -4417276706812531889L;
        // asLong packs the three coordinates into one long, so every origin coordinate feeds the
        // seed.
        seed ^= origin.asLong();
        return seed;
    }

    /**
     * First refreshes planned SET_BLOCK positions, using each operation's explicit-state flag.
     * Then it refreshes a one-block halo around them with the flag forced true, through the
     * target's post-placement permission and setter. A state is written only when the refresh
     * actually changed it.
     */
    static void refreshNeighborDerivedStates(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin) {
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK) continue;

            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos)) continue;

            BlockState currentState = target.getBlockState(targetPos);
            // Passing explicitState true stops the vine, redstone wire and stem rules, which would
            // otherwise rewrite what the plan set.
            BlockState refreshedState = refreshNeighborDerivedState(currentState, target, targetPos, operation.explicitState());
            if (!refreshedState.equals(currentState)) {
                target.setBlock(targetPos, refreshedState);
            }
        }

        for (BlockPos targetPos : neighborRefreshHalo(plan, target, origin)) {
            // Halo cells lie outside the planned writes, so a separate permission check and setter
            // are used instead of allowsWrite and setBlock.
            if (!target.allowsPostPlacementRefresh(targetPos)) continue;

            BlockState currentState = target.getBlockState(targetPos);
            BlockState refreshedState = refreshNeighborDerivedState(currentState, target, targetPos, true);
            if (!refreshedState.equals(currentState)) {
                target.setPostPlacementRefresh(targetPos, refreshedState);
            }
        }
    }

    /**
     * Takes the bounding box of writable SET_BLOCK targets and returns the cells just outside its
     * six faces, without edges or corners. The order is stable: the X faces, then the Y faces,
     * then the Z faces.
     */
    static List<BlockPos> neighborRefreshHalo(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK) continue;

            BlockPos pos = operation.target(origin);
            if (!target.allowsWrite(pos)) continue;

            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        // No qualifying operation left the minimum at its start value, so there is no box and no
        // halo.
        if (minX == Integer.MAX_VALUE) return List.of();

        LinkedHashSet<BlockPos> halo = new LinkedHashSet<>();
        addRefreshHalo(halo, minX, minY, minZ, maxX, maxY, maxZ);
        return List.copyOf(halo);
    }

    /**
     * Each face loops only over the box's range in the other two axes, so edge and corner cells
     * are excluded. A 3×2×4 box gives 2·(2·4 + 3·4 + 3·2) = 52 cells; a single-block box gives its
     * six face neighbors.
     */
    private static void addRefreshHalo(Set<BlockPos> halo, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                halo.add(new BlockPos(minX - 1, y, z));
                halo.add(new BlockPos(maxX + 1, y, z));
            }
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                halo.add(new BlockPos(x, minY - 1, z));
                halo.add(new BlockPos(x, maxY + 1, z));
            }
        }
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                halo.add(new BlockPos(x, y, minZ - 1));
                halo.add(new BlockPos(x, y, maxZ + 1));
            }
        }
    }

    static BlockState refreshNeighborDerivedState(BlockState state, LegacyPlacementTarget target, BlockPos pos) {
        // Defaults to a non-explicit state, so the vine, redstone wire and stem rules can apply.
        return refreshNeighborDerivedState(state, target, pos, false);
    }

    /**
     * The first matching branch wins and each returns at once. Because of that, the blocks handled
     * above the SNOWY check never get their snowy flag refreshed. The vine, redstone wire and stem
     * rules run only when explicitState is false, and any unmatched state comes back unchanged.
     */
    static BlockState refreshNeighborDerivedState(BlockState state, LegacyPlacementTarget target, BlockPos pos, boolean explicitState) {
        // Each horizontal connection is recomputed from the neighbor's state and whether that
        // neighbor's face toward this fence is sturdy.
        if (state.getBlock() instanceof FenceBlock fence) {
            BlockState refreshed = state;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                boolean sturdyFace = target.isFaceSturdy(neighborState, neighborPos, direction.getOpposite());
                refreshed = refreshed.setValue(
                        horizontalConnectionProperty(direction),
                        fence.connectsTo(neighborState, sturdyFace, direction.getOpposite())
                );
            }
            return refreshed;
        }

        // Same loop as fences, but attachsTo does not take the direction.
        if (state.getBlock() instanceof IronBarsBlock bars) {
            BlockState refreshed = state;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                boolean sturdyFace = target.isFaceSturdy(neighborState, neighborPos, direction.getOpposite());
                refreshed = refreshed.setValue(
                        horizontalConnectionProperty(direction),
                        bars.attachsTo(neighborState, sturdyFace)
                );
            }
            return refreshed;
        }

        // Walls feed all six neighbors through the target's updateShape, each result becoming the
        // input for the next direction.
        if (state.getBlock() instanceof net.minecraft.world.level.block.WallBlock) {
            BlockState refreshed = state;
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                refreshed = target.updateShape(refreshed, direction, neighborState, pos, neighborPos);
            }
            return refreshed;
        }

        if (state.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
            return state.setValue(net.minecraft.world.level.block.StairBlock.SHAPE,
                    stairShape(state, target, pos));
        }

        // The gate is in a wall when a wall sits on either side along its span. For example, a
        // north- or south-facing gate has the Z axis and checks west and east; an east- or
        // west-facing gate checks north and south.
        if (state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
                && state.hasProperty(net.minecraft.world.level.block.FenceGateBlock.IN_WALL)
                && state.hasProperty(net.minecraft.world.level.block.FenceGateBlock.FACING)) {
            Direction.Axis axis = state.getValue(net.minecraft.world.level.block.FenceGateBlock.FACING).getAxis();
            boolean inWall = axis == Direction.Axis.Z
                    ? target.getBlockState(pos.west()).getBlock() instanceof net.minecraft.world.level.block.WallBlock
                    || target.getBlockState(pos.east()).getBlock() instanceof net.minecraft.world.level.block.WallBlock
                    : target.getBlockState(pos.north()).getBlock() instanceof net.minecraft.world.level.block.WallBlock
                    || target.getBlockState(pos.south()).getBlock() instanceof net.minecraft.world.level.block.WallBlock;
            return state.setValue(net.minecraft.world.level.block.FenceGateBlock.IN_WALL, inWall);
        }

        // Tripwire is updated from all six neighbors, chained the same way as walls.
        if (state.getBlock() instanceof TripWireBlock) {
            BlockState refreshed = state;
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighborState = target.getBlockState(neighborPos);
                refreshed = target.updateShape(refreshed, direction, neighborState, pos, neighborPos);
            }
            return refreshed;
        }

        if (state.getBlock() instanceof ChorusPlantBlock) {
            BlockState refreshed = state;
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                refreshed = target.updateShape(refreshed, direction, target.getBlockState(neighborPos), pos, neighborPos);
            }
            return refreshed;
        }

        // Repeaters are updated only from their four horizontal neighbors.
        if (state.getBlock() instanceof RepeaterBlock) {
            BlockState refreshed = state;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos neighborPos = pos.relative(direction);
                refreshed = target.updateShape(refreshed, direction, target.getBlockState(neighborPos), pos, neighborPos);
            }
            return refreshed;
        }

        if (state.hasProperty(BlockStateProperties.SNOWY)) {
            // Snowy becomes true only when the block above is in the snow tag, and false
            // otherwise.
            return state.setValue(BlockStateProperties.SNOWY, target.getBlockState(pos.above()).is(BlockTags.SNOW));
        }

        if (state.getBlock() instanceof VineBlock && !explicitState) {
            return refreshLegacyVineState(state, target, pos);
        }

        if (state.getBlock() instanceof FireBlock) {
            return refreshFireState(state, target, pos);
        }

        if (state.getBlock() instanceof RedStoneWireBlock && !explicitState) {
            // Only the neighbor above is fed to updateShape; the side connections are left as they
            // are.
            BlockPos above = pos.above();
            return target.updateShape(state, Direction.UP, target.getBlockState(above), pos, above);
        }

        // A fully grown pumpkin or melon stem becomes the attached stem facing the first
        // horizontal neighbor that holds its fruit. The default state of the attached stem is
        // used, so other properties are dropped. Other stems, or stems with no fruit beside them,
        // fall through unchanged.
        if (state.getBlock() instanceof StemBlock && !explicitState
                && state.hasProperty(StemBlock.AGE)
                && state.getValue(StemBlock.AGE) == 7) {
            Block fruit = legacyStemFruit(state);
            Block attachedStem = legacyAttachedStem(state);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (fruit != null && attachedStem != null
                        && target.getBlockState(pos.relative(direction)).is(fruit)) {
                    return attachedStem.defaultBlockState()
                            .setValue(AttachedStemBlock.FACING, direction);
                }
            }
        }

        return state;
    }

    /**
     * Returns null for any stem other than pumpkin or melon, which stops the stem rule from
     * attaching.
     */
    private static Block legacyStemFruit(BlockState state) {
        if (state.is(Blocks.PUMPKIN_STEM)) return Blocks.PUMPKIN;
        if (state.is(Blocks.MELON_STEM)) return Blocks.MELON;
        return null;
    }

    private static Block legacyAttachedStem(BlockState state) {
        if (state.is(Blocks.PUMPKIN_STEM)) return Blocks.ATTACHED_PUMPKIN_STEM;
        if (state.is(Blocks.MELON_STEM)) return Blocks.ATTACHED_MELON_STEM;
        return null;
    }

    /**
     * A stair in front with the same half and a crosswise facing gives an outer corner; otherwise
     * such a stair behind gives an inner corner; otherwise the shape is straight. For example, a
     * stair facing north with a same-half stair facing west in front: west is north's
     * counter-clockwise turn, so it becomes OUTER_LEFT, unless the east neighbor is a stair with
     * the same facing and half.
     */
    private static StairsShape stairShape(BlockState state, LegacyPlacementTarget target, BlockPos pos) {
        Direction facing = state.getValue(net.minecraft.world.level.block.StairBlock.FACING);
        BlockState front = target.getBlockState(pos.relative(facing));
        if (isMatchingStairHalf(state, front)) {
            Direction frontFacing = front.getValue(net.minecraft.world.level.block.StairBlock.FACING);
            if (frontFacing.getAxis() != facing.getAxis()
                    && canTakeStairShape(state, target, pos, frontFacing.getOpposite())) {
                return frontFacing == facing.getCounterClockWise()
                        ? StairsShape.OUTER_LEFT
                        : StairsShape.OUTER_RIGHT;
            }
        }

        // The back is checked only after the front gave no outer corner, so outer corners take
        // priority.
        BlockState back = target.getBlockState(pos.relative(facing.getOpposite()));
        if (isMatchingStairHalf(state, back)) {
            Direction backFacing = back.getValue(net.minecraft.world.level.block.StairBlock.FACING);
            if (backFacing.getAxis() != facing.getAxis() && canTakeStairShape(state, target, pos, backFacing)) {
                return backFacing == facing.getCounterClockWise()
                        ? StairsShape.INNER_LEFT
                        : StairsShape.INNER_RIGHT;
            }
        }

        return StairsShape.STRAIGHT;
    }

    private static boolean isMatchingStairHalf(BlockState state, BlockState neighbor) {
        return neighbor.getBlock() instanceof net.minecraft.world.level.block.StairBlock
                && neighbor.getValue(net.minecraft.world.level.block.StairBlock.HALF)
                == state.getValue(net.minecraft.world.level.block.StairBlock.HALF);
    }

    /**
     * The corner is blocked only when the side cell holds a stair with both the same facing and
     * the same half as this one.
     */
    private static boolean canTakeStairShape(BlockState state, LegacyPlacementTarget target, BlockPos pos, Direction direction) {
        BlockState side = target.getBlockState(pos.relative(direction));
        return !(side.getBlock() instanceof net.minecraft.world.level.block.StairBlock)
                || side.getValue(net.minecraft.world.level.block.StairBlock.FACING)
                != state.getValue(net.minecraft.world.level.block.StairBlock.FACING)
                || side.getValue(net.minecraft.world.level.block.StairBlock.HALF)
                != state.getValue(net.minecraft.world.level.block.StairBlock.HALF);
    }

    /**
     * UP follows whether the block above has a full bottom face. A side face is only re-checked
     * when it is already set, never turned on here. A vine left with no face becomes air.
     */
    private static BlockState refreshLegacyVineState(BlockState state, LegacyPlacementTarget target, BlockPos pos) {
        BlockPos abovePos = pos.above();
        BlockState above = target.getBlockState(abovePos);
        BlockState refreshed = state.setValue(VineBlock.UP,
                target.isFullAttachmentFace(above, abovePos, Direction.DOWN));

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BooleanProperty property = VineBlock.getPropertyForFace(direction);
            if (!refreshed.getValue(property)) continue;

            refreshed = refreshed.setValue(property, legacyVineSideSupported(target, pos, direction, property));
        }

        return hasVineFace(refreshed) ? refreshed : Blocks.AIR.defaultBlockState();
    }

    /**
     * Walks upward while the vine above shares this face, succeeding at the first level whose
     * neighbor gives a full face back. For example, a west vine at height 10 with air to the west,
     * under a west vine at 11 that has a solid block to its west, is supported. The walk stops
     * after 1024 levels.
     */
    private static boolean legacyVineSideSupported(LegacyPlacementTarget target, BlockPos pos,
                                                   Direction direction, BooleanProperty property) {
        BlockPos cursor = pos;
        for (int i = 0; i < 1024; i++) {
            BlockPos neighborPos = cursor.relative(direction);
            BlockState neighbor = target.getBlockState(neighborPos);
            if (target.isFullAttachmentFace(neighbor, neighborPos, direction.getOpposite())) {
                return true;
            }

            cursor = cursor.above();
            BlockState above = target.getBlockState(cursor);
            // The chain breaks at the first block above that is not a vine with this face, so an
            // unsupported run of vines loses the face.
            if (!(above.getBlock() instanceof VineBlock) || !above.getValue(property)) {
                return false;
            }
        }
        return false;
    }

    private static boolean hasVineFace(BlockState state) {
        // UP is checked first, then each horizontal face; any one set face is enough to keep the
        // vine.
        if (state.getValue(VineBlock.UP)) return true;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (state.getValue(VineBlock.getPropertyForFace(direction))) return true;
        }
        return false;
    }

    /**
     * Every flag is cleared first. When the floor is flammable or sturdy, the fire keeps them all
     * false. Otherwise each side flag follows whether that neighbor is flammable on its face
     * toward the fire, and UP follows the underside of the block above.
     */
    private static BlockState refreshFireState(BlockState state, LegacyPlacementTarget target, BlockPos pos) {
        BlockState refreshed = state;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            refreshed = refreshed.setValue(fireConnectionProperty(direction), false);
        }
        refreshed = refreshed.setValue(FireBlock.UP, false);

        BlockPos belowPos = pos.below();
        BlockState below = target.getBlockState(belowPos);
        // Fire on a flammable or sturdy floor keeps every side flag and UP false.
        if (target.isFlammable(below, belowPos, Direction.UP)
                || target.isFaceSturdy(below, belowPos, Direction.UP)) return refreshed;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = target.getBlockState(neighborPos);
            refreshed = refreshed.setValue(
                    fireConnectionProperty(direction),
                    target.isFlammable(neighbor, neighborPos, direction.getOpposite())
            );
        }

        BlockPos abovePos = pos.above();
        BlockState above = target.getBlockState(abovePos);
        return refreshed.setValue(FireBlock.UP, target.isFlammable(above, abovePos, Direction.DOWN));
    }

    /**
     * Maps a horizontal direction to the matching connection property. It throws for UP and DOWN,
     * which callers avoid by looping over horizontal directions only.
     */
    private static BooleanProperty horizontalConnectionProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> net.minecraft.world.level.block.CrossCollisionBlock.NORTH;
            case EAST -> net.minecraft.world.level.block.CrossCollisionBlock.EAST;
            case SOUTH -> net.minecraft.world.level.block.CrossCollisionBlock.SOUTH;
            case WEST -> net.minecraft.world.level.block.CrossCollisionBlock.WEST;
            default -> throw new IllegalArgumentException("Expected horizontal direction, got " + direction);
        };
    }

    /**
     * Fire's own side properties, with the same horizontal-only rule as the connection mapping
     * above.
     */
    private static BooleanProperty fireConnectionProperty(Direction direction) {
        return switch (direction) {
            case NORTH -> FireBlock.NORTH;
            case EAST -> FireBlock.EAST;
            case SOUTH -> FireBlock.SOUTH;
            case WEST -> FireBlock.WEST;
            default -> throw new IllegalArgumentException("Expected horizontal direction, got " + direction);
        };
    }
}

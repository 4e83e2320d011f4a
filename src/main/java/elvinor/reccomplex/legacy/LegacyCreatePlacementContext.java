/*
 * Coordinates placing water wheel companion blocks that point at a large water wheel master, for
 * structures placed through modern NBT with a helper available. create indexes the plan's
 * SET_BLOCK operations by local position, follows each water wheel structure block's FACING chain
 * to find its master, and maps companion to master. During placement the caller defers companions
 * via shouldDefer and defer, and reports each master placement through recordPlacement.
 * resolveDeferred must run afterwards: companions whose master the helper placed are cleared to
 * air, and the rest are placed as planned. If any precondition fails or no companion is found, the
 * shared DISABLED instance is used, and it never defers.
 */
package elvinor.reccomplex.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

final class LegacyCreatePlacementContext {
    /**
     * A single instance shared by every disabled placement; shouldDefer and recordPlacement both
     * check the enabled flag.
     */
    private static final LegacyCreatePlacementContext DISABLED = new LegacyCreatePlacementContext(false, Map.of());

    private final boolean enabled;
    private final Map<BlockPos, BlockPos> companionMasterByLocalPos;
    private final List<DeferredCompanion> deferredCompanions = new ArrayList<>();
    private final Set<BlockPos> helperPlacedMasters = new HashSet<>();

    private LegacyCreatePlacementContext(boolean enabled, Map<BlockPos, BlockPos> companionMasterByLocalPos) {
        this.enabled = enabled;
        // Stored as an immutable copy, so later changes to the builder map in create do not leak
        // in.
        this.companionMasterByLocalPos = Map.copyOf(companionMasterByLocalPos);
    }

    static LegacyCreatePlacementContext create(LegacyStructure structure, LegacyPlacementTarget target, LegacyPlacementPlan plan) {
        if (!LegacyModernStructureNbt.usesModernNbtPlacement(structure)
                || !target.supportsDirectCreateSchematicPlacement()
                || !LegacyCreateSchematicPlacement.canUseHelper()) {
            return DISABLED;
        }

        // If two SET_BLOCK operations share a local position, the later one overwrites the earlier
        // one.
        Map<BlockPos, LegacyPlacementPlan.Operation> operationsByLocalPos = new HashMap<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK) {
                operationsByLocalPos.put(operation.localPos(), operation);
            }
        }

        Map<BlockPos, BlockPos> companionMasterByLocalPos = new HashMap<>();
        // HashMap order is arbitrary, but each lookup is independent, so the resulting map does
        // not depend on it.
        for (LegacyPlacementPlan.Operation operation : operationsByLocalPos.values()) {
            if (!LegacyCreateSchematicPlacement.isWaterWheelStructure(operation.legacyBlockId())) {
                continue;
            }
            BlockPos master = findLargeWaterWheelMaster(operation, operationsByLocalPos);
            if (master != null) {
                companionMasterByLocalPos.put(operation.localPos(), master);
            }
        }

        return companionMasterByLocalPos.isEmpty()
                ? DISABLED
                : new LegacyCreatePlacementContext(true, companionMasterByLocalPos);
    }

    static LegacyCreatePlacementContext disabled() {
        return DISABLED;
    }

    /**
     * Lookups use the operation's local position, the same key create stored, not its world
     * position.
     */
    boolean shouldDefer(LegacyPlacementPlan.Operation operation) {
        return enabled
                && operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && companionMasterByLocalPos.containsKey(operation.localPos());
    }

    void defer(LegacyPlacementPlan.Operation operation, BlockPos targetPos) {
        deferredCompanions.add(new DeferredCompanion(operation, targetPos));
    }

    /**
     * Only a large water wheel that was actually placed and placed by the helper counts as a
     * master; masters are keyed by local position so they can be compared with
     * companionMasterByLocalPos values.
     */
    void recordPlacement(
            LegacyPlacementPlan.Operation operation,
            BlockPos targetPos,
            LegacyPlacementTarget.ModernSchematicPlacementResult result
    ) {
        if (!enabled || !result.placed() || !result.createHelperUsed() || !LegacyCreateSchematicPlacement.isLargeWaterWheel(operation.legacyBlockId())) {
            return;
        }
        helperPlacedMasters.add(operation.localPos());
    }

    /**
     * Runs after all operations so that helperPlacedMasters is complete; the list is cleared
     * afterwards, so a second call returns zero counters.
     */
    PlacementCounters resolveDeferred(LegacyPlacementTarget target) {
        PlacementCounters counters = new PlacementCounters();
        for (DeferredCompanion deferred : deferredCompanions) {
            BlockPos master = companionMasterByLocalPos.get(deferred.operation().localPos());
            if (helperPlacedMasters.contains(master)) {
                clearOwnedCompanion(target, deferred.targetPos(), counters);
            } else {
                placeCompanionNormally(target, deferred.operation(), deferred.targetPos(), counters);
            }
        }
        deferredCompanions.clear();
        return counters;
    }

    /**
     * A companion that is already air is left alone and not counted; a null state is treated as
     * non-air and overwritten.
     */
    private static void clearOwnedCompanion(LegacyPlacementTarget target, BlockPos targetPos, PlacementCounters counters) {
        BlockState current = target.getBlockState(targetPos);
        if (current != null && current.isAir()) {
            return;
        }
        // A successful clear counts both as an air block placed and as a cleared companion.
        if (target.setBlock(targetPos, Blocks.AIR.defaultBlockState())) {
            counters.airBlocksPlaced++;
            counters.airCleared++;
        } else {
            counters.blocksSkipped++;
        }
    }

    /**
     * Mirrors ordinary placement counting; a fallback state is counted as placed and also as a
     * replaced missing block.
     */
    private static void placeCompanionNormally(
            LegacyPlacementTarget target,
            LegacyPlacementPlan.Operation operation,
            BlockPos targetPos,
            PlacementCounters counters
    ) {
        if (target.setBlock(targetPos, operation.state())) {
            if (operation.state().isAir()) {
                counters.airBlocksPlaced++;
            } else {
                counters.blocksPlaced++;
            }
            if (operation.fallback()) {
                counters.missingBlocksReplaced++;
            }
        } else {
            counters.blocksSkipped++;
        }
    }

    /**
     * Starting from a companion facing EAST at (0,0,0), checks (1,0,0): a large wheel there is the
     * master, another water wheel structure block supplies the next facing, and anything else ends
     * the search. The walk stops after 16 steps, on a revisited position that signals a cycle, at
     * a position with no SET_BLOCK operation, or where a state lacks FACING.
     */
    private static BlockPos findLargeWaterWheelMaster(LegacyPlacementPlan.Operation operation, Map<BlockPos, LegacyPlacementPlan.Operation> operationsByLocalPos) {
        Direction direction = facing(operation.state());
        if (direction == null) {
            return null;
        }

        BlockPos cursor = operation.localPos();
        Set<BlockPos> visited = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            cursor = cursor.relative(direction);
            if (!visited.add(cursor)) {
                return null;
            }
            LegacyPlacementPlan.Operation next = operationsByLocalPos.get(cursor);
            if (next == null) {
                return null;
            }
            if (LegacyCreateSchematicPlacement.isLargeWaterWheel(next.legacyBlockId())) {
                return next.localPos();
            }
            if (!LegacyCreateSchematicPlacement.isWaterWheelStructure(next.legacyBlockId())) {
                return null;
            }
            direction = facing(next.state());
            if (direction == null) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null for a null state or one without the FACING property, which ends the chain walk.
     */
    private static Direction facing(BlockState state) {
        return state != null && state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING)
                : null;
    }

    private record DeferredCompanion(LegacyPlacementPlan.Operation operation, BlockPos targetPos) {
    }

    /**
     * Plain mutable tallies filled by resolveDeferred; airCleared is a subset of airBlocksPlaced.
     */
    static final class PlacementCounters {
        int blocksPlaced;
        int airBlocksPlaced;
        int missingBlocksReplaced;
        int blocksSkipped;
        int airCleared;
    }
}

/*
 * Decides which blocks of a legacy structure placement to leave out, which to drop as falling
 * blocks, and how to weather what remains, all driven by a "ruins" transformer found in the
 * structure's JSON. prepare parses the Settings, builds a seeded DecayField over the block
 * collection's bounds, and returns a Prepared holding the skipped and falling position sets plus a
 * second seed. Prepared.skips answers per position whether a block is omitted at its own spot.
 * Prepared.applyPostPlacement works on what the target already holds: it lands falling blocks,
 * erodes and decorates, then removes attachments that can no longer survive. Every random choice
 * is seeded from the world seed, structure id and origin, so the same placement reproduces the
 * same ruin.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Static-only utility; the private constructor keeps it from being instantiated, and prepare is
 * the entry point that yields a Prepared for the rest of the work.
 */
public final class LegacyRuinsTransformer {
    private LegacyRuinsTransformer() {
    }

    /**
     * Returns an empty Prepared (no skips, no falls, post seed 0) when the structure has no usable
     * ruins transformer or the placement runs in RAW mode; otherwise marks skipped and falling
     * local positions from the decay field.
     */
    public static Prepared prepare(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin, LegacyPlacementSettings placementSettings, LegacyConversionReport report) {
        Settings settings = Settings.parse(structure, report);
        if (!settings.enabled() || placementSettings.mode() == LegacyPlacementSettings.Mode.RAW) {
            return Prepared.empty(settings);
        }

        // Passed on as Prepared.protectedPositions and consulted by the skip, gravity and
        // post-placement checks; as built here it is empty.
        Set<BlockPos> immovableBlocks = Set.of();

        // The decay field and the post-placement pass use different seeds (the latter adds ":post"
        // to the id), so erosion and decoration rolls do not repeat the decay field's random
        // stream.
        long seed = randomizationSeed(structure.id(), target, origin);
        DecayField decayField = DecayField.create(settings, blockCollection.width(), blockCollection.height(), blockCollection.length(), seed);
        Set<BlockPos> skippedBlocks = new HashSet<>();
        // Only non-air SET_BLOCK operations can be skipped; natural fill, internal air and air
        // placements are always kept.
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    || operation.state() == null
                    || operation.state().isAir()
                    || immovableBlocks.contains(operation.localPos())) {
                continue;
            }
            if (shouldSkip(operation.localPos(), operation.state(), decayField, settings, blockCollection)) {
                skippedBlocks.add(operation.localPos());
            }
        }

        // Gravity runs after skipping, since a skipped block can neither fall nor hold up its
        // neighbours.
        Set<BlockPos> fallingBlocks = settings.gravity()
                ? fallingBlocks(plan, skippedBlocks, immovableBlocks, decayField, settings, blockCollection)
                : Set.of();

        // Snapshots are taken with Set.copyOf so the Prepared cannot change while placement
        // consults it.
        return new Prepared(settings, Set.copyOf(skippedBlocks), Set.copyOf(fallingBlocks), immovableBlocks, randomizationSeed(structure.id() + ":post", target, origin));
    }

    /**
     * Two passes. The first marks single blocks whose decay test says "fall". The second
     * flood-fills connected blocks over the 26-neighbourhood and drops any group that touches no
     * natural fill and is smaller than MAX_FALLING_COMPONENT_SIZE.
     */
    private static Set<BlockPos> fallingBlocks(LegacyPlacementPlan plan, Set<BlockPos> skippedBlocks, Set<BlockPos> immovableBlocks, DecayField decayField, Settings settings, LegacyBlockCollection blockCollection) {
        Map<BlockPos, LegacyPlacementPlan.Operation> operations = new HashMap<>();
        Set<BlockPos> fallingBlocks = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            // The map holds every operation kind, not just block sets, so the flood fill can
            // recognise natural fill as support; with duplicate local positions the later
            // operation wins.
            operations.put(operation.localPos(), operation);
            if (!canFallAsBlock(operation, skippedBlocks, immovableBlocks)) {
                continue;
            }
            double decay = decayField.decay(operation.localPos());
            double directionalStability = directionalStability(operation.localPos(), settings.decayDirection(), blockCollection.width(), blockCollection.height(), blockCollection.length());
            // Example with decay 0.5 and material stability 1.0 (skipChance 0.5): stability 0.6
            // survives skipping, and 0.6^4 = 0.13 < 0.5, so it falls; stability 0.9 gives 0.66, so
            // it stays.
            if (fallsFromDecay(directionalStability, decay, materialStability(operation.state())))  {
                fallingBlocks.add(operation.localPos());
            }
        }

        // Small connected groups that reach no natural fill have nothing to rest on and fall as well.
        Set<BlockPos> visited = new HashSet<>();
        // Every operation is a possible start, but the shared visited set means each position is
        // expanded at most once over the whole loop.
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            BlockPos start = operation.localPos();
            if (visited.contains(start)) {
                continue;
            }

            Set<BlockPos> island = new HashSet<>();
            Queue<BlockPos> queue = new ArrayDeque<>();
            boolean supported = false;
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos pos = queue.remove();
                // Marking a position visited before the later checks also stops falling or
                // unconnectable positions from being revisited from another start.
                if (!visited.add(pos)) {
                    continue;
                }
                // Blocks already chosen to fall act as gaps, so they neither join an island nor
                // pass support through.
                if (fallingBlocks.contains(pos)) {
                    continue;
                }

                LegacyPlacementPlan.Operation currentOperation = operations.get(pos);
                if (!canConnectForGravity(currentOperation, skippedBlocks, immovableBlocks)) {
                    continue;
                }
                // Natural fill proves the group is grounded but is never added to the island, so
                // fill itself never falls.
                if (currentOperation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL) {
                    supported = true;
                } else {
                    island.add(pos);
                }
                for (BlockPos neighbor : NEIGHBORS) {
                    queue.add(pos.offset(neighbor));
                }
            }

            // Example: a three-block fragment with no natural fill reachable falls whole; an
            // unsupported group of 250 blocks stays where it is.
            if (!supported && !island.isEmpty() && island.size() < MAX_FALLING_COMPONENT_SIZE) {
                fallingBlocks.addAll(island);
            }
        }
        return fallingBlocks;
    }

    /**
     * Same filter prepare uses for skipping, plus the block must not already be skipped.
     */
    private static boolean canFallAsBlock(LegacyPlacementPlan.Operation operation, Set<BlockPos> skippedBlocks, Set<BlockPos> immovableBlocks) {
        return operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && operation.state() != null
                && !operation.state().isAir()
                && !skippedBlocks.contains(operation.localPos())
                && !immovableBlocks.contains(operation.localPos());
    }

    /**
     * Operator precedence makes natural fill qualify whatever its state, while SET_BLOCK qualifies
     * only with a non-null, non-air state; a missing operation (an empty position) breaks the
     * connection.
     */
    private static boolean canConnectForGravity(LegacyPlacementPlan.Operation operation, Set<BlockPos> skippedBlocks, Set<BlockPos> immovableBlocks) {
        if (operation == null || skippedBlocks.contains(operation.localPos()) || immovableBlocks.contains(operation.localPos())) {
            return false;
        }
        return operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL
                || operation.kind() == LegacyPlacementPlan.OperationKind.SET_BLOCK
                && operation.state() != null
                && !operation.state().isAir();
    }

    /**
     * skipChance = decay^materialStability, compared against the position's directional stability
     * as a fixed threshold rather than a random roll. Example at decay 0.5: glass (0.1) gives
     * about 0.93, so it goes almost everywhere; iron (2.0) gives 0.25.
     */
    private static boolean shouldSkip(BlockPos localPos, BlockState state, DecayField decayField, Settings settings, LegacyBlockCollection blockCollection) {
        double decay = decayField.decay(localPos);
        if (decay <= 0.000001) {
            return false;
        }

        double materialStability = materialStability(state);
        double skipChance = Math.pow(decay, materialStability);
        // A NaN decay slips past the first test and is caught here as NaN after pow.
        if (Double.isNaN(skipChance) || skipChance <= 0.000001) {
            return false;
        }

        // With decay above 1, skipChance exceeds 1 and beats any stability (always below 1), so
        // the block is skipped unconditionally.
        if (skipChance > 1.0) {
            return true;
        }

        return directionalStability(localPos, settings.decayDirection(), blockCollection.width(), blockCollection.height(), blockCollection.length()) < skipChance;
    }

    /**
     * Because a Direction has exactly one non-zero step, this is the block's normalised coordinate
     * along that axis, kept strictly between 0 and 1. For DOWN with height 9: y = 0 gives 1 - 0.1
     * = 0.9 and y = 8 gives 0.1, so upper blocks are the least stable and decay first.
     */
    static double directionalStability(BlockPos pos, Direction decayDirection, int width, int height, int length) {
        double stability = decayDirection.getStepX() * ((double) (pos.getX() + 1) / (double) (width + 1))
                + decayDirection.getStepY() * ((double) (pos.getY() + 1) / (double) (height + 1))
                + decayDirection.getStepZ() * ((double) (pos.getZ() + 1) / (double) (length + 1));
        return stability < 0.0 ? stability + 1.0 : stability;
    }

    /**
     * Same skip decision as shouldSkip, taking precomputed stability, decay and material values.
     */
    static boolean decaysAt(double directionalStability, double decay, double materialStability) {
        if (decay <= 0.000001) {
            return false;
        }

        double skipChance = Math.pow(decay, materialStability);
        return !Double.isNaN(skipChance)
                && (skipChance > 1.0 || directionalStability < skipChance);
    }

    /**
     * A block falls only if it was not skipped (stability >= skipChance) and stability^4 is still
     * below skipChance. When skipChance exceeds 1 every block is already skipped, so this returns
     * false.
     */
    static boolean fallsFromDecay(double directionalStability, double decay, double materialStability) {
        if (decay <= 0.000001) {
            return false;
        }

        double skipChance = Math.pow(decay, materialStability);
        if (Double.isNaN(skipChance) || directionalStability < skipChance) {
            return false;
        }

        double fallChance = directionalStability * directionalStability;
        fallChance *= fallChance;
        return fallChance < skipChance;
    }

    /**
     * Exponent for decay: above 1 makes a block tougher when decay is below 1, below 1 makes it
     * more fragile. Checks run in order, so the first match wins (an id containing "glass" gets
     * 0.1 even if it also names a metal). An unregistered block gets an empty id and relies only
     * on the tag checks or the 1.0 default.
     */
    private static double materialStability(BlockState state) {
        Block block = state.getBlock();
        String id = Optional.ofNullable(BuiltInRegistries.BLOCK.getKey(block)).map(Object::toString).orElse("").toLowerCase(Locale.ROOT);
        if (state.is(net.minecraft.world.level.block.Blocks.LAVA)) {
            return 2.0;
        }
        if (id.contains("glass")) {
            return 0.1;
        }
        if (id.contains("redstone") || id.contains("lever") || id.contains("button") || id.contains("rail") || id.contains("tripwire") || id.contains("pressure_plate")) {
            return 0.2;
        }
        if (id.contains("iron")) {
            return 2.0;
        }
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS) || id.contains("wood") || id.contains("planks")) {
            return 0.3;
        }
        return 1.0;
    }

    /**
     * XORs a fixed starting value with the level seed (left out when the target has no level), a
     * multiplied hash of the normalised id, and the packed origin. It then mixes the result so
     * nearby origins or similar ids give unrelated seeds.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin) {
        long value = 3644247670107004363L;
        net.minecraft.server.level.ServerLevel level = target.level();
        if (level != null) {
            value ^= level.getSeed();
        }
        value ^= normalize(structureId).hashCode() * 0x9e37_79b9_7f4a_7c15L;
        value ^= origin.asLong() * 0xbf58_476d_1ce4_e5b9L;
        return mix64(value);
    }

    /**
     * xor-shift and multiply steps spread every input bit across the whole 64-bit result.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58_476d_1ce4_e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d0_49bb_1331_11ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Order matters. Cracking happens first, so a brick cracked here no longer matches
     * STONE_BRICKS for stair conversion, but it can still turn mossy at the end. A block turned
     * into stairs matches no later source and skips moss.
     */
    private static net.minecraft.world.level.block.state.BlockState erodeState(net.minecraft.world.level.block.state.BlockState state, Random random, Settings settings) {
        net.minecraft.world.level.block.state.BlockState result = state;

        // This roll and the vine roll below are drawn on every call whatever the block. The
        // per-shape rolls are drawn only when the block matches, so the random stream depends on
        // the blocks met.
        if (random.nextFloat() < settings.blockErosion()) {
            if (result.is(net.minecraft.world.level.block.Blocks.STONE_BRICKS)) {
                result = net.minecraft.world.level.block.Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            } else if (result.is(net.minecraft.world.level.block.Blocks.CHISELED_SANDSTONE) || result.is(net.minecraft.world.level.block.Blocks.CUT_SANDSTONE)) {
                result = net.minecraft.world.level.block.Blocks.SANDSTONE.defaultBlockState();
            }
        }
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.STONE_BRICKS, net.minecraft.world.level.block.Blocks.STONE_BRICK_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.OAK_PLANKS, net.minecraft.world.level.block.Blocks.OAK_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.SPRUCE_PLANKS, net.minecraft.world.level.block.Blocks.SPRUCE_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.BIRCH_PLANKS, net.minecraft.world.level.block.Blocks.BIRCH_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.JUNGLE_PLANKS, net.minecraft.world.level.block.Blocks.JUNGLE_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.ACACIA_PLANKS, net.minecraft.world.level.block.Blocks.ACACIA_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.DARK_OAK_PLANKS, net.minecraft.world.level.block.Blocks.DARK_OAK_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.SANDSTONE, net.minecraft.world.level.block.Blocks.SANDSTONE_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.COBBLESTONE, net.minecraft.world.level.block.Blocks.COBBLESTONE_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.QUARTZ_BLOCK, net.minecraft.world.level.block.Blocks.QUARTZ_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.RED_SANDSTONE, net.minecraft.world.level.block.Blocks.RED_SANDSTONE_STAIRS, settings);
        result = maybeErodeShape(random, result, net.minecraft.world.level.block.Blocks.NETHER_BRICKS, net.minecraft.world.level.block.Blocks.NETHER_BRICK_STAIRS, settings);
        if (random.nextFloat() < settings.vineGrowth()) {
            if (result.is(net.minecraft.world.level.block.Blocks.STONE_BRICKS) || result.is(net.minecraft.world.level.block.Blocks.CRACKED_STONE_BRICKS)) {
                result = net.minecraft.world.level.block.Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            } else if (result.is(net.minecraft.world.level.block.Blocks.COBBLESTONE)) {
                result = net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            } else if (result.is(net.minecraft.world.level.block.Blocks.COBBLESTONE_WALL)) {
                result = net.minecraft.world.level.block.Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState();
            }
        }
        return result;
    }

    private static net.minecraft.world.level.block.state.BlockState maybeErodeShape(Random random, net.minecraft.world.level.block.state.BlockState state, Block source, Block stair, Settings settings) {
        // The stair chance is one eighth of blockErosion; for example 0.4 gives 0.05 per matching
        // block.
        if (!state.is(source) || random.nextFloat() >= settings.blockErosion() * 0.125F) {
            return state;
        }
        // Facing comes from a RandomSource seeded by the shared Random, so stair orientation stays
        // reproducible from postSeed.
        return stair.defaultBlockState()
                .setValue(net.minecraft.world.level.block.StairBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(net.minecraft.util.RandomSource.create(random.nextLong())))
                .setValue(net.minecraft.world.level.block.StairBlock.HALF, random.nextBoolean() ? net.minecraft.world.level.block.state.properties.Half.BOTTOM : net.minecraft.world.level.block.state.properties.Half.TOP);
    }

    /**
     * Places at most one decoration at an air, writable position. For each horizontal side it
     * first tries a vine roll. If that roll passes but the side is not sturdy, it moves on without
     * trying a cobweb. If the roll fails, it tries a cobweb roll that needs at least three sturdy
     * faces around the spot.
     */
    private static boolean tryPlaceDecoration(LegacyPlacementTarget target, BlockPos pos, Random random, Settings settings) {
        if (!target.allowsWrite(pos) || !target.getBlockState(pos).isAir()) {
            return false;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (random.nextFloat() < settings.vineGrowth()) {
                BlockPos support = pos.relative(direction);
                BlockState supportState = target.getBlockState(support);
                if (target.isFaceSturdy(supportState, support, direction.getOpposite())) {
                    // The vine's face property points at the support side, so it hangs from that
                    // neighbour.
                    BlockState vine = Blocks.VINE.defaultBlockState().setValue(net.minecraft.world.level.block.VineBlock.getPropertyForFace(direction), true);
                    // Column length ranges from 1 to floor(vineGrowth * 10 + 3); for vineGrowth
                    // 0.5 that is 1 to 8 blocks.
                    int placements = 1 + random.nextInt(Math.max(1, (int) Math.floor(settings.vineGrowth() * 10.0F + 3.0F)));
                    boolean placedAny = false;
                    for (int i = 0; i < placements; i++) {
                        // The column grows downward from the chosen spot and stops at the first
                        // non-air or unwritable cell.
                        BlockPos vinePos = pos.below(i);
                        if (!target.allowsWrite(vinePos) || !target.getBlockState(vinePos).isAir()) {
                            break;
                        }
                        placedAny |= target.setBlock(vinePos, vine);
                    }
                    // Returns as soon as a sturdy support is found, even if no vine was set, so
                    // the other sides are not tried.
                    return placedAny;
                }
            } else if (random.nextFloat() < settings.cobwebGrowth() && hasEnoughSolidNeighbors(target, pos, 3)) {
                return target.setBlock(pos, Blocks.COBWEB.defaultBlockState());
            }
        }
        return false;
    }

    /**
     * Samples all six neighbours, counting one as solid when its face toward pos is sturdy.
     */
    private static boolean hasEnoughSolidNeighbors(LegacyPlacementTarget target, BlockPos pos, int solidNeighbors) {
        boolean[] states = new boolean[Direction.values().length];
        int index = 0;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            BlockState state = target.getBlockState(neighbor);
            states[index++] = target.isFaceSturdy(state, neighbor, direction.getOpposite());
        }
        return hasEnoughSolidNeighbors(states, solidNeighbors);
    }

    /**
     * Stops early once the result is settled. With six entries and a requirement of 3, it returns
     * false at the fourth non-solid entry. An empty array always gives false.
     */
    static boolean hasEnoughSolidNeighbors(boolean[] solidNeighbors, int solidNeighborsRequired) {
        int solid = 0;
        int nonSolid = 0;
        for (boolean neighbor : solidNeighbors) {
            if (neighbor) {
                solid++;
            } else {
                nonSolid++;
            }
            if (solid >= solidNeighborsRequired) {
                return true;
            }
            if (nonSolid > solidNeighbors.length - solidNeighborsRequired) {
                return false;
            }
        }
        return false;
    }

    /**
     * Null becomes an empty string, so seeding and type matching never dereference null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Islands at or above this size are left in place even when no natural fill reaches them.
     */
    private static final int MAX_FALLING_COMPONENT_SIZE = 200;

    /**
     * All 26 offsets in the surrounding 3x3x3 cube except the centre, so diagonal contact also
     * connects blocks.
     */
    private static List<BlockPos> neighbors() {
        List<BlockPos> result = new ArrayList<>();
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) {
                        result.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    private static final List<BlockPos> NEIGHBORS = neighbors();

    /**
     * skippedBlocks are never placed. fallingBlocks are left out at their own position and
     * re-placed by applyPostPlacement. protectedPositions are excluded from skipping, falling and
     * weathering. postSeed drives the post-placement random stream.
     */
    public record Prepared(Settings settings, Set<BlockPos> skippedBlocks, Set<BlockPos> fallingBlocks, Set<BlockPos> protectedPositions, long postSeed) {
        private static Prepared empty(Settings settings) {
            return new Prepared(settings, Set.of(), Set.of(), Set.of(), 0L);
        }

        /**
         * Falling blocks also report as skipped, because their only placement is at the landing
         * spot found after the structure is built.
         */
        public boolean skips(BlockPos localPos) {
            return skippedBlocks.contains(localPos) || fallingBlocks.contains(localPos);
        }

        /**
         * Runs four steps in order: land falling blocks, erode or decorate the blocks of the plan,
         * clean up attachments, then report counts.
         */
        public Result applyPostPlacement(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin) {
            if (!settings.enabled()) {
                return Result.empty();
            }

            // A fixed seed lets erosion and decoration repeat exactly for the same placement and
            // world contents.
            Random random = new Random(postSeed);
            Map<BlockPos, LegacyPlacementPlan.Operation> operations = new HashMap<>();
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                operations.put(operation.localPos(), operation);
            }

            int fallingPlaced = 0;
            int fallingSkipped = 0;
            int erodedBlocks = 0;
            int decorations = 0;
            Map<BlockPos, BlockPos> relocatedBlockEntityTargets = new HashMap<>();

            // Sorted by Y first, so lower blocks land before higher ones. In a falling column at y
            // = 5 and y = 6 above air down to solid ground at y = 1, the first lands at y = 2 and
            // the second stacks at y = 3.
            List<BlockPos> sortedFallingBlocks = fallingBlocks.stream()
                    .sorted(Comparator.comparingInt(net.minecraft.core.Vec3i::getY)
                            .thenComparingInt(net.minecraft.core.Vec3i::getX)
                            .thenComparingInt(net.minecraft.core.Vec3i::getZ))
                    .toList();

            for (BlockPos localPos : sortedFallingBlocks) {
                LegacyPlacementPlan.Operation operation = operations.get(localPos);
                // Non-solid or fluid-bearing states cannot land; they are counted as fall-skipped
                // and not placed anywhere by this method.
                if (operation == null || !canLand(operation.state())) {
                    fallingSkipped++;
                    continue;
                }

                BlockPos landPos = landingPos(target, operation.target(origin));
                if (landPos == null || !target.allowsWrite(landPos) || !target.setBlock(landPos, operation.state())) {
                    fallingSkipped++;
                    continue;
                }

                // Keyed by the block's local plan position and valued by its world landing
                // position.
                relocatedBlockEntityTargets.put(operation.localPos(), landPos);
                fallingPlaced++;
            }

            // Works on the world's current state at each position, not the planned state. A
            // SET_BLOCK of air, or a spot left empty, becomes a decoration candidate instead.
            for (LegacyPlacementPlan.Operation operation : plan.operations()) {
                if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                        || skips(operation.localPos())
                        || protectedPositions.contains(operation.localPos())) {
                    continue;
                }

                BlockPos targetPos = operation.target(origin);
                if (!target.allowsWrite(targetPos)) {
                    continue;
                }

                BlockState state = target.getBlockState(targetPos);
                if (state.isAir()) {
                    if (tryPlaceDecoration(target, targetPos, random, settings)) {
                        decorations++;
                    }
                    continue;
                }

                BlockState eroded = erodeState(state, random, settings);
                if (!eroded.equals(state) && target.setBlock(targetPos, eroded)) {
                    erodedBlocks++;
                }
            }

            // Runs last so that blocks whose supports were skipped or fell away are found after
            // every other change.
            AttachmentCleanup attachmentCleanup = cleanupUnsupportedAttachments(plan.operations(), target, origin, skippedOrFallingBlocks());
            return new Result(skippedBlocks.size(), fallingBlocks.size(), fallingPlaced, fallingSkipped, erodedBlocks, decorations, attachmentCleanup.removed(), attachmentCleanup.localPositions(), Map.copyOf(relocatedBlockEntityTargets));
        }

        /**
         * Returns one of the two sets directly when the other is empty; otherwise builds an
         * immutable union.
         */
        public Set<BlockPos> skippedOrFallingBlocks() {
            if (fallingBlocks.isEmpty()) {
                return skippedBlocks;
            }
            if (skippedBlocks.isEmpty()) {
                return fallingBlocks;
            }
            Set<BlockPos> result = new HashSet<>(skippedBlocks);
            result.addAll(fallingBlocks);
            return Set.copyOf(result);
        }
    }

    /**
     * Unsupported attachments are replaced with air by default.
     */
    static AttachmentCleanup cleanupUnsupportedAttachments(List<LegacyPlacementPlan.Operation> operations, LegacyPlacementTarget target, BlockPos origin, Set<BlockPos> skippedOrFallingBlocks) {
        return cleanupUnsupportedAttachments(operations, target, origin, skippedOrFallingBlocks, Blocks.AIR.defaultBlockState());
    }

    /**
     * One pass in plan order over non-skipped SET_BLOCK and SET_INTERNAL_AIR positions. A null
     * state reported by the target, or a non-air state that cannot survive there, is overwritten
     * with the replacement. Only successful writes count as removed.
     */
    static AttachmentCleanup cleanupUnsupportedAttachments(List<LegacyPlacementPlan.Operation> operations, LegacyPlacementTarget target, BlockPos origin, Set<BlockPos> skippedOrFallingBlocks, BlockState replacementState) {
        Set<BlockPos> removed = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : operations) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK
                    && operation.kind() != LegacyPlacementPlan.OperationKind.SET_INTERNAL_AIR
                    || skippedOrFallingBlocks.contains(operation.localPos())) {
                continue;
            }

            BlockPos targetPos = operation.target(origin);
            if (!target.allowsWrite(targetPos)) {
                continue;
            }

            BlockState state = target.getBlockState(targetPos);
            if (state == null) {
                if (target.setBlock(targetPos, replacementState)) {
                    removed.add(operation.localPos());
                }
            } else if (!state.isAir() && !target.canSurvive(state, targetPos)) {
                if (target.setBlock(targetPos, replacementState)) {
                    removed.add(operation.localPos());
                }
            }
        }
        return new AttachmentCleanup(removed.size(), Set.copyOf(removed));
    }

    /**
     * Moves down while the block is passable and above minY (-64 when the target has no level),
     * then steps back up one. Example: from y = 10 over air down to stone at y = 2, it returns y =
     * 3. Null comes only when the start is more than one block below minY.
     */
    private static BlockPos landingPos(LegacyPlacementTarget target, BlockPos start) {
        int minY = target.level() != null ? target.level().getMinY() : -64;
        BlockPos.MutableBlockPos mutable = start.mutable();
        while (mutable.getY() > minY && canFallThrough(target.getBlockState(mutable))) {
            mutable.move(Direction.DOWN);
        }
        mutable.move(Direction.UP);
        return mutable.getY() >= minY ? mutable.immutable() : null;
    }

    /**
     * Only solid, fluid-free, non-air states are allowed to land.
     */
    private static boolean canLand(BlockState state) {
        return state != null
                && !state.isAir()
                && state.getFluidState().isEmpty()
                && state.isSolid();
    }

    /**
     * Air or any state that reports itself replaceable lets a falling block pass.
     */
    private static boolean canFallThrough(BlockState state) {
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * The compact constructor copies the position set so the record stays immutable.
     */
    record AttachmentCleanup(int removed, Set<BlockPos> localPositions) {
        AttachmentCleanup {
            localPositions = Set.copyOf(localPositions);
        }
    }

    /**
     * Counts from one post-placement run. The compact constructor copies the set and map so
     * callers cannot change them afterwards.
     */
    public record Result(int skippedBlocks, int fallingBlocks, int fallenBlocks, int fallSkipped, int erodedBlocks, int decorationsPlaced, int unsupportedAttachmentsRemoved, Set<BlockPos> unsupportedAttachmentBlocks, Map<BlockPos, BlockPos> relocatedBlockEntityTargets) {
        public Result {
            unsupportedAttachmentBlocks = Set.copyOf(unsupportedAttachmentBlocks);
            relocatedBlockEntityTargets = Map.copyOf(relocatedBlockEntityTargets);
        }

        private static Result empty() {
            return new Result(0, 0, 0, 0, 0, 0, 0, Set.of(), Map.of());
        }
    }

    public record Settings(boolean enabled, Direction decayDirection, float minDecay, float maxDecay, float decayChaos, float decayValueDensity, boolean gravity, float blockErosion, float vineGrowth, float cobwebGrowth, int transformerCount) {
        /**
         * Any RuntimeException while reading the JSON disables ruins, and the message is recorded
         * in the report instead of being thrown.
         */
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report) {
            try {
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                List<JsonObject> transformers = new ArrayList<>();
                collectRuinsTransformers(getObject(root, "transformer"), transformers);
                if (transformers.isEmpty()) {
                    return disabled();
                }
                // Only the first match in depth-first document order is used; the total is kept as
                // transformerCount.
                if (transformers.size() > 1) {
                    report.recordInternalMarker("ruins", 0, "multiple ruins transformers found; using first compatible transformer");
                }

                JsonObject transformer = transformers.get(0);
                // Defaults apply to each missing or non-primitive key. An unreadable direction
                // name falls back to DOWN.
                Direction decayDirection = direction(getString(transformer, "decayDirection", "DOWN"));
                float minDecay = getFloat(transformer, "minDecay", 0.0F);
                float maxDecay = getFloat(transformer, "maxDecay", 0.9F);
                float decayChaos = getFloat(transformer, "decayChaos", 0.3F);
                // The JSON key decayValueDensity sets how many density points per block the decay
                // field scatters.
                float decayVarietyRange = getFloat(transformer, "decayValueDensity", 0.04F);
                boolean gravity = getBoolean(transformer, "gravity", true);
                float blockErosion = getFloat(transformer, "blockErosion", 0.0F);
                float vineGrowth = getFloat(transformer, "vineGrowth", 0.0F);
                float cobwebGrowth = getFloat(transformer, "cobwebGrowth", 0.0F);
                return new Settings(true, decayDirection, minDecay, maxDecay, decayChaos, decayVarietyRange, gravity, blockErosion, vineGrowth, cobwebGrowth, transformers.size());
            } catch (RuntimeException exception) {
                report.recordInternalMarker("ruins", 0, "could not parse ruins transformer; ruins disabled: " + exception.getMessage());
                return disabled();
            }
        }

        private static Settings disabled() {
            return new Settings(false, Direction.DOWN, 0.0F, 0.0F, 0.0F, 0.0F, false, 0.0F, 0.0F, 0.0F, 0);
        }

    }

    /**
     * A wrapper whose type is "ruins" contributes its inner "transformer" object, or itself if
     * there is none, and is not searched further. Any other wrapper is searched through
     * data.transformers on its inner object (or itself), recursing depth-first.
     */
    private static void collectRuinsTransformers(JsonObject wrapper, List<JsonObject> result) {
        if (wrapper == null) {
            return;
        }

        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        if ("ruins".equals(type)) {
            result.add(transformer == null ? wrapper : transformer);
            return;
        }

        JsonObject searchRoot = transformer == null ? wrapper : transformer;
        JsonObject data = getObject(searchRoot, "data");
        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null) {
            return;
        }
        for (JsonElement element : transformers) {
            if (element.isJsonObject()) {
                collectRuinsTransformers(element.getAsJsonObject(), result);
            }
        }
    }

    /**
     * Trims and upper-cases the value before matching Direction names, so " north " works;
     * anything else, including numbers, gives DOWN.
     */
    private static Direction direction(String value) {
        try {
            return Direction.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            return Direction.DOWN;
        }
    }

    /**
     * Missing keys, JSON null and values of the wrong shape all return null rather than throwing.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(JsonObject object, String key, String fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A non-numeric string primitive throws here; parse catches that and disables ruins.
     */
    private static float getFloat(JsonObject object, String key, float fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsFloat() : fallback;
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    /**
     * Decay at a position is a base value plus two signed, interpolated noise fields, so it can
     * fall below 0 or rise above 1.
     */
    record DecayField(double baseDecay, DensityField surfaceField, DensityField volumeField) {
        private static DecayField empty() {
            return new DecayField(0.0, DensityField.empty(), DensityField.empty());
        }

        /**
         * With ruins disabled, or with both minDecay and maxDecay at or below 0, decay is zero
         * everywhere and nothing is skipped or falls.
         */
        private static DecayField create(Settings settings, int width, int height, int length, long seed) {
            if (!settings.enabled() || settings.minDecay() <= 0.0F && settings.maxDecay() <= 0.0F) {
                return empty();
            }

            Random random = new Random(seed);
            // Example with defaults (min 0, max 0.9, chaos 0.3) and a factor of 0.8:
            // randomizedDecay is 0.24, giving the surface field a spread of 0.36 and the volume
            // field 0.12. baseDecay is uniform in [minDecay, maxDecay).
            double randomFactor = 0.5 + random.nextDouble() * 0.5;
            double randomizedDecay = randomFactor * settings.decayChaos();
            double baseDecay = random.nextDouble() * (settings.maxDecay() - settings.minDecay()) + settings.minDecay();

            int volume = Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
            // Counts are rounded to the nearest integer. For DOWN over width 10, height 8, length
            // 12: surface 120 * 0.04 = 4.8 gives 5 points, and volume 960 * 0.04 * 0.25 = 9.6
            // gives 10.
            int surfaceValues = Math.max(0, (int) Math.floor(surfaceArea(settings.decayDirection(), width, height, length) * settings.decayValueDensity() + 0.5));
            int volumeValues = Math.max(0, (int) Math.floor((double) volume * settings.decayValueDensity() * 0.25 + 0.5));

            // The surface field draws from the shared Random first; changing it shifts every value
            // of the volume field.
            DensityField surfaceField = DensityField.create(width, height, length, surfaceValues, randomizedDecay * 1.5, random);
            DensityField volumeField = DensityField.create(width, height, length, volumeValues, randomizedDecay * 0.5, random);
            return new DecayField(baseDecay, surfaceField, volumeField);
        }

        private double decay(BlockPos pos) {
            return baseDecay + surfaceField.value(pos) + volumeField.value(pos);
        }

        /**
         * Area of the face across the decay axis, with each dimension clamped to at least 1.
         */
        private static int surfaceArea(Direction direction, int width, int height, int length) {
            return switch (direction.getAxis()) {
                case X -> Math.max(1, height) * Math.max(1, length);
                case Y -> Math.max(1, width) * Math.max(1, length);
                case Z -> Math.max(1, width) * Math.max(1, height);
            };
        }
    }

    private record DensityField(List<DensityValue> values) {
        private static DensityField empty() {
            return new DensityField(List.of());
        }

        /**
         * Makes count attempts at random positions and drops duplicates, so fewer points may
         * result. Each value is the difference of two uniforms times spread, so it lies in
         * (-spread, spread) and clusters around 0.
         */
        private static DensityField create(int width, int height, int length, int count, double spread, Random random) {
            if (count <= 0 || spread <= 0.000001) {
                return empty();
            }

            List<DensityValue> result = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++) {
                int x = random.nextInt(Math.max(1, width));
                int y = random.nextInt(Math.max(1, height));
                int z = random.nextInt(Math.max(1, length));
                BlockPos pos = new BlockPos(x, y, z);
                if (usedPositions.add(pos)) {
                    result.add(new DensityValue((random.nextDouble() - random.nextDouble()) * spread, x, y, z));
                }
            }
            return new DensityField(List.copyOf(result));
        }

        /**
         * Inverse-distance weighting with weight 1/d^8. Example: a point of 0.2 at distance 1 and
         * one of -0.1 at distance 2 weigh 1 and 1/256, giving about 0.199. On integer coordinates
         * the early return triggers only at distance 0.
         */
        private double value(BlockPos pos) {
            if (values.isEmpty()) {
                return 0.0;
            }

            double totalInfluence = 0.0;
            double totalWeight = 0.0;
            for (DensityValue value : values) {
                double dx = pos.getX() - value.x();
                double dy = pos.getY() - value.y();
                double dz = pos.getZ() - value.z();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                distanceSquared = distanceSquared * distanceSquared;
                distanceSquared = distanceSquared * distanceSquared;
                if (distanceSquared <= 0.0001) {
                    return value.value();
                }
                double weight = 1.0 / distanceSquared;
                totalInfluence += value.value() * weight;
                totalWeight += weight;
            }
            return totalWeight > 0.0 ? totalInfluence / totalWeight : 0.0;
        }
    }

    /**
     * One signed decay offset anchored at a local block coordinate.
     */
    private record DensityValue(double value, int x, int y, int z) {
    }
}

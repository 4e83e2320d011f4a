/*
 * Clears natural terrain around a legacy structure's "generic space" markers after placement, so
 * the structure sits in open air instead of buried blocks. Settings.parse reads the naturalAir
 * transformer from the structure JSON, naturalAirAnchors picks the marker cells from the placement
 * plan, and buildCloud spreads a decaying density outward from them. apply then replaces
 * replaceable or foliage-like world blocks inside that cloud with air, working bottom-up.
 * clearDyingFoliage finally removes leaf and plant clusters near the cleared cells that no longer
 * touch any solid block. The cloud can be randomized by a DensityField seeded from the level seed,
 * structure id and origin, so the same placement always yields the same shape.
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
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyNaturalAirCleaner {
    /**
     * Used when the transformer omits naturalExpansionDistance; with an unrandomized field this
     * gives a falloff of 0.25 per step, so density runs 1.0, 0.75, 0.5, 0.25, and the cloud
     * reaches 3 blocks from each anchor along axis steps.
     */
    private static final double DEFAULT_EXPANSION_DISTANCE = 4.0;
    private static final String DEFAULT_DEST_EXPRESSION = "";
    private static final int MAX_FOLIAGE_CLUSTER = 300;

    private LegacyNaturalAirCleaner() {
    }

    /**
     * Passes a blank generation type, which turns off environmentMatcher filtering in
     * findNaturalAirTransformer.
     */
    public static Result apply(
            LegacyStructure structure,
            LegacyPlacementPlan plan,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyConversionReport report
    ) {
        return apply(structure, plan, target, origin, report, "");
    }

    public static Result apply(
            LegacyStructure structure,
            LegacyPlacementPlan plan,
            LegacyPlacementTarget target,
            BlockPos origin,
            LegacyConversionReport report,
            String generationType
    ) {
        Settings settings = Settings.parse(structure, report, generationType);
        // A zero or negative distance would give a falloff of 0 and a cloud of only the anchors,
        // so it returns early with zero counts.
        if (!settings.enabled() || settings.expansionDistance() <= 0) {
            return Result.empty(settings);
        }

        Set<BlockPos> anchors = naturalAirAnchors(plan);
        if (anchors.isEmpty()) {
            return Result.empty(settings);
        }

        // The cloud is built in structure-local coordinates; the bounds span every plan operation,
        // not just the anchors, so randomized density samples cover the whole structure footprint.
        Map<BlockPos, Double> cloud = buildCloud(
                anchors,
                settings.expansionDistance(),
                settings.randomization(),
                List.of(Direction.values()),
                CloudBounds.from(plan.operations()),
                randomizationSeed(structure.id(), target, origin)
        );
        // Sorting by Y, then X, then Z makes the write order deterministic and bottom-up,
        // regardless of HashMap iteration order.
        List<BlockPos> clearPositions = cloud.keySet()
                .stream()
                .sorted(Comparator.<BlockPos>comparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .toList();

        int cleared = 0;
        int skipped = 0;
        Set<BlockPos> clearedWorldPositions = new HashSet<>();
        for (BlockPos localPos : clearPositions) {
            // Anchor cells themselves are never written here; only the cells the cloud spreads
            // into are cleared.
            if (anchors.contains(localPos)) {
                continue;
            }
            BlockPos targetPos = origin.offset(localPos);
            if (!target.allowsWrite(targetPos)) {
                continue;
            }
            BlockState state = target.getBlockState(targetPos);
            // Blocks that are already air count as neither cleared nor skipped.
            if (state.isAir()) {
                continue;
            }
            if (!canClearNaturalAir(state, settings.destExpression())) {
                skipped++;
                continue;
            }
            // A refused setBlock is counted as skipped just like a block that failed the
            // clearability test.
            if (target.setBlock(targetPos, Blocks.AIR.defaultBlockState())) {
                cleared++;
                clearedWorldPositions.add(targetPos.immutable());
            } else {
                skipped++;
            }
        }

        // Foliage removals are merged into the cleared count, while considered is the full cloud
        // size, including anchors and cells passed over for write permission or air.
        int foliageCleared = clearDyingFoliage(target, clearedWorldPositions);
        return new Result(cleared + foliageCleared, skipped, clearPositions.size(), settings);
    }

    /**
     * Overload with randomization taken from settings but a fixed seed of 0 and bounds taken from
     * the anchors alone, so results depend only on the inputs.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings) {
        return buildCloud(
                anchors,
                settings.expansionDistance(),
                settings.randomization(),
                List.of(Direction.values()),
                CloudBounds.from(anchors),
                0L
        );
    }

    /**
     * Unrandomized overload: every step costs exactly 1/expansionDistance.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, double expansionDistance, List<Direction> directions) {
        return buildCloud(anchors, expansionDistance, 0, directions, CloudBounds.from(anchors), 0L);
    }

    /**
     * Breadth-first flood from every anchor at density 1.0; each step along a given direction
     * subtracts falloff times the density-field value at the new cell, and a cell joins the cloud
     * while its density stays above 0. Example: distance 4 with field value 1 gives 0.75, 0.5 and
     * 0.25 one to three steps out; a fourth step reaches 0 and stops. A cell reached again with a
     * higher density is updated and re-queued, so the stored value is the best over all paths.
     */
    static Map<BlockPos, Double> buildCloud(
            Set<BlockPos> anchors,
            double expansionDistance,
            double randomization,
            List<Direction> directions,
            CloudBounds bounds,
            long seed
    ) {
        Map<BlockPos, Double> cloud = new HashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        DensityField densityField = DensityField.create(bounds, randomization, seed);

        for (BlockPos anchor : anchors) {
            BlockPos immutable = anchor.immutable();
            cloud.put(immutable, 1.0);
            queue.add(immutable);
        }

        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            double density = cloud.getOrDefault(current, 0.0);

            for (Direction direction : directions) {
                // Recomputed for each direction but constant for the call; a non-positive distance
                // yields 0, which skips every expansion.
                double falloff = falloff(expansionDistance);
                if (falloff <= 0.0D) {
                    continue;
                }
                BlockPos next = current.relative(direction).immutable();
                double nextDensity = density - (falloff * densityField.value(next));
                // The 0.00001 margin keeps a cell from being re-queued for a gain lost in
                // floating-point noise, which bounds the loop.
                if (nextDensity <= 0.0D || cloud.getOrDefault(next, 0.0D) >= nextDensity - 0.00001D) {
                    continue;
                }
                cloud.put(next, nextDensity);
                queue.add(next);
            }
        }

        return cloud;
    }

    /**
     * Builds a field over a box anchored at 0,0,0 with each size clamped to at least 1, and
     * samples it at pos, exposing one density multiplier without running a whole cloud.
     */
    static double randomizedFalloffMultiplier(
            BlockPos pos,
            int width,
            int height,
            int length,
            double randomization,
            long seed
    ) {
        return DensityField.create(
                new CloudBounds(0, 0, 0, Math.max(1, width), Math.max(1, height), Math.max(1, length)),
                randomization,
                seed
        ).value(pos);
    }

    /**
     * For each cleared world cell, scans the 5x5x5 cube around it for foliage and removes each
     * connected foliage cluster that collectUnsupportedFoliageCluster reports as unsupported.
     */
    private static int clearDyingFoliage(LegacyPlacementTarget target, Set<BlockPos> clearedWorldPositions) {
        int cleared = 0;
        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos clearedPos : clearedWorldPositions) {
            for (BlockPos candidate : BlockPos.betweenClosed(clearedPos.offset(-2, -2, -2), clearedPos.offset(2, 2, 2))) {
                BlockPos start = candidate.immutable();
                // The checked set is shared across all seeds and clusters, so a position examined
                // once, as a start or as a cluster neighbour, is not examined again.
                if (!checked.add(start) || !isFoliageLike(target.getBlockState(start))) {
                    continue;
                }

                Set<BlockPos> cluster = collectUnsupportedFoliageCluster(target, start, checked);
                for (BlockPos pos : cluster) {
                    // Cluster cells outside the writable area or refused by setBlock are left in
                    // place and not counted.
                    if (!target.allowsWrite(pos) || !target.setBlock(pos, Blocks.AIR.defaultBlockState())) {
                        continue;
                    }
                    cleared++;
                }
            }
        }

        return cleared;
    }

    /**
     * Returns the foliage cluster reachable from start, or an empty set if any reachable block is
     * solid support or the cluster grows past the size limit.
     */
    private static Set<BlockPos> collectUnsupportedFoliageCluster(
            LegacyPlacementTarget target,
            BlockPos start,
            Set<BlockPos> checked
    ) {
        // Walks six-way neighbours from start; any supporting block found anywhere in the walk
        // makes the whole cluster count as supported.
        Set<BlockPos> cluster = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);

        while (!queue.isEmpty()) {
            BlockPos pos = queue.remove();
            BlockState state = target.getBlockState(pos);
            if (isSolidSupport(state)) {
                return Set.of();
            }
            if (!isFoliageLike(state) && !state.canBeReplaced() && !state.isAir()) {
                return Set.of();
            }
            // Air and replaceable non-foliage cells end the walk along that path without adding to
            // the cluster, so gaps separate clusters.
            if (!isFoliageLike(state)) {
                continue;
            }
            // Past 300 blocks the cluster is too large to judge and is kept as if supported.
            if (cluster.size() >= MAX_FOLIAGE_CLUSTER) {
                return Set.of();
            }
            if (!cluster.add(pos.immutable())) {
                continue;
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction).immutable();
                // Neighbours already in the shared checked set are never queued, which also keeps
                // this walk from revisiting cells seen by earlier walks.
                if (checked.add(next)) {
                    queue.add(next);
                }
            }
        }

        return cluster;
    }

    /**
     * Anchors are CLEAR_TO_AIR operations whose legacy block id normalizes to
     * reccomplex:generic_space; other clear operations do not seed the cloud.
     */
    private static Set<BlockPos> naturalAirAnchors(LegacyPlacementPlan plan) {
        Set<BlockPos> anchors = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations()) {
            if (operation.kind() != LegacyPlacementPlan.OperationKind.CLEAR_TO_AIR) {
                continue;
            }
            Optional<String> normalized = LegacyRcInternalBlockPolicy.normalizedInternalId(operation.legacyBlockId());
            if (normalized.isPresent() && "reccomplex:generic_space".equals(normalized.get())) {
                anchors.add(operation.localPos());
            }
        }
        return anchors;
    }

    /**
     * Lets through any block that is replaceable or foliage-like; every recognised or unrecognised
     * destination expression reaches that same test.
     */
    private static boolean canClearNaturalAir(BlockState state, String destExpression) {
        String normalized = normalize(destExpression);
        if (normalized.isBlank()) {
            return state.canBeReplaced() || isFoliageLike(state);
        }
        if ("is:replaceable | is:foliage".equals(normalized) || "is:foliage | is:replaceable".equals(normalized)) {
            return state.canBeReplaced() || isFoliageLike(state);
        }
        return state.canBeReplaced() || isFoliageLike(state);
    }

    /**
     * Covers leaves, flowers, saplings, crops and blocks replaceable by trees, using the game's
     * block tags.
     */
    private static boolean isFoliageLike(BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES);
    }

    /**
     * Logs always count as support; otherwise any block that is not air, not replaceable and not
     * foliage-like supports a cluster.
     */
    private static boolean isSolidSupport(BlockState state) {
        return state.is(BlockTags.LOGS)
                || !state.isAir() && !state.canBeReplaced() && !isFoliageLike(state);
    }

    /**
     * Example: a distance of 4 gives 0.25 per step, and a distance of 2.5 gives 0.4.
     */
    private static double falloff(double expansionDistance) {
        return expansionDistance <= 0.0D ? 0.0D : 1.0D / expansionDistance;
    }

    /**
     * Combines the level seed (when a level is present), the normalized structure id and the
     * packed origin, so two placements differ unless all three match.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin) {
        long seed = 9171075137324445469L;
        ServerLevel level = target.level();
        if (level != null) {
            seed ^= level.getSeed();
        }
        seed ^= normalize(structureId).hashCode() * 0x9E3779B97F4A7C15L;
        seed ^= origin.asLong() * 0xBF58476D1CE4E5B9L;
        return mix64(seed);
    }

    /**
     * Xor-shift and multiply rounds spread every input bit across the result, so nearby origins
     * give unrelated Random seeds.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Axis-aligned box given by its minimum corner and its size along each axis; sizes are counts
     * of cells, so a single cell has size 1.
     */
    record CloudBounds(int minX, int minY, int minZ, int width, int height, int length) {
        private static CloudBounds from(List<LegacyPlacementPlan.Operation> operations) {
            // An empty input yields a single cell at 0,0,0 so later random sampling always has a
            // non-zero range.
            if (operations.isEmpty()) {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (LegacyPlacementPlan.Operation operation : operations) {
                BlockPos pos = operation.localPos();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            // Example: X values from -2 to 3 give minX -2 and width 6.
            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        private static CloudBounds from(Set<BlockPos> positions) {
            if (positions.isEmpty()) {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }
            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        /**
         * Each size is clamped to at least 1 so the product is never 0.
         */
        private int volume() {
            return Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
        }
    }

    /**
     * Density multipliers blended from scattered sample points; a single value means the same
     * multiplier everywhere.
     */
    private record DensityField(List<DensityValue> values) {
        private static DensityField unit() {
            return new DensityField(List.of(new DensityValue(1.0D, 0, 0, 0)));
        }

        private static DensityField create(CloudBounds bounds, double randomization, long seed) {
            // Randomization at or near 0 gives the unit field, whose value is 1.0 everywhere, so
            // the cloud decays evenly.
            if (randomization <= 0.000001D) {
                return unit();
            }

            Random random = new Random(seed);
            // About 4% of the box volume, rounded, with a minimum of 1; a 10x10x10 box asks for 40
            // sample points.
            int count = Math.max(1, (int) Math.floor(bounds.volume() * 0.04D + 0.5D));
            List<DensityValue> values = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++) {
                int x = bounds.minX() + random.nextInt(Math.max(1, bounds.width()));
                int y = bounds.minY() + random.nextInt(Math.max(1, bounds.height()));
                int z = bounds.minZ() + random.nextInt(Math.max(1, bounds.length()));
                BlockPos valuePos = new BlockPos(x, y, z);
                // Duplicate random positions are dropped, so the field may hold fewer points than
                // count.
                if (!usedPositions.add(valuePos)) {
                    continue;
                }
                // The difference of two uniform draws lies between -1 and 1, so randomization 50
                // gives values between 0.5 and 1.5, clustered near 1.0.
                double value = 1.0D + (random.nextDouble() - random.nextDouble()) * randomization / 100.0D;
                values.add(new DensityValue(value, x, y, z));
            }

            return values.isEmpty() ? unit() : new DensityField(List.copyOf(values));
        }

        /**
         * Inverse-distance weighting with weight 1/d^8, so the nearest sample dominates: one at
         * distance 1 weighs 256 times one at distance 2.
         */
        private double value(BlockPos pos) {
            if (values.size() == 1) {
                return values.get(0).value();
            }

            double totalWeight = 0.0D;
            double weightedValue = 0.0D;
            for (DensityValue value : values) {
                double dx = pos.getX() - value.x();
                double dy = pos.getY() - value.y();
                double dz = pos.getZ() - value.z();
                double distanceSquared = (dx * dx) + (dy * dy) + (dz * dz);
                // Squaring the squared distance twice yields the distance to the eighth power.
                double distance = distanceSquared * distanceSquared;
                distance *= distance;
                // Sample points sit on whole-block coordinates, so this only triggers at distance
                // 0, where the point's own value is returned instead of dividing by zero.
                if (distance <= 0.0001D) {
                    return value.value();
                }
                double weight = 1.0D / distance;
                weightedValue += value.value() * weight;
                totalWeight += weight;
            }

            // A non-empty field always has positive weight here; 1.0 covers the case where no
            // weight accumulates.
            return totalWeight > 0.0D ? weightedValue / totalWeight : 1.0D;
        }
    }

    private record DensityValue(double value, int x, int y, int z) {
    }

    /**
     * cleared includes foliage removed after the main pass; considered is the number of cloud
     * cells, anchors included.
     */
    public record Result(int cleared, int skipped, int considered, Settings settings) {
        private static Result empty(Settings settings) {
            return new Result(0, 0, 0, settings);
        }
    }

    /**
     * Parsed naturalAir transformer options; disabled() gives all zeros and blank expressions.
     */
    public record Settings(
            boolean enabled,
            double expansionDistance,
            double randomization,
            String sourceExpression,
            String destExpression
    ) {
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report) {
            return parse(structure, report, "");
        }

        public static Settings parse(LegacyStructure structure, LegacyConversionReport report, String generationType) {
            try {
                // Any JSON syntax error, non-object root or non-numeric number field throws a
                // RuntimeException that the catch below turns into a disabled result.
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                Optional<JsonObject> naturalAirTransformer = findNaturalAirTransformer(
                        getObject(root, "transformer"),
                        generationType
                );
                if (naturalAirTransformer.isEmpty()) {
                    return disabled();
                }

                JsonObject transformer = naturalAirTransformer.get();
                String sourceExpression = getString(transformer, "sourceExpression", "");
                String destExpression = getString(transformer, "destExpression", "");
                // Missing keys fall back to a distance of 4 and no randomization.
                double expansionDistance = getDouble(transformer, "naturalExpansionDistance", DEFAULT_EXPANSION_DISTANCE);
                double randomization = getDouble(transformer, "naturalExpansionRandomization", 0.0D);

                // A transformer whose source does not name the generic space marker with metadata
                // 1 leaves cleanup disabled without a report entry.
                if (!supportsNaturalAirSource(sourceExpression)) {
                    return disabled();
                }
                // An unrecognised destination expression is reported but keeps cleanup enabled,
                // using the replaceable-or-foliage test.
                if (!supportsDestExpression(destExpression)) {
                    report.recordInternalMarker(
                            "naturalAir",
                            0,
                            "unsupported naturalAir transformer destExpression '" + destExpression
                                    + "'; clearing replaceable/foliage compatibility subset only"
                    );
                }

                return new Settings(true, expansionDistance, randomization, sourceExpression, destExpression);
            } catch (RuntimeException e) {
                report.recordInternalMarker(
                        "naturalAir",
                        0,
                        "could not parse naturalAir transformer; cleanup disabled: " + e.getMessage()
                );
                return disabled();
            }
        }

        private static Settings disabled() {
            return new Settings(false, 0.0D, 0.0D, "", "");
        }
    }

    /**
     * Depth-first search of nested transformer wrappers, returning the first naturalAir
     * transformer in array order.
     */
    private static Optional<JsonObject> findNaturalAirTransformer(JsonObject wrapper, String generationType) {
        if (wrapper == null) {
            return Optional.empty();
        }
        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        // The type test runs before the environment test, so a naturalAir entry is returned
        // without checking its own environmentMatcher; matchers only gate the groups that contain
        // it.
        if ("naturalair".equals(type)) {
            // Returns the inner transformer object when the wrapper has one, otherwise the wrapper
            // itself.
            return Optional.ofNullable(transformer == null ? wrapper : transformer);
        }

        JsonObject searchRoot = transformer == null ? wrapper : transformer;
        JsonObject data = getObject(searchRoot, "data");
        // With a non-blank generation type, a group whose environmentMatcher does not match is
        // pruned along with everything nested in it.
        if (data != null
                && generationType != null
                && !generationType.isBlank()
                && !LegacyGenerationEnvironment.matches(getString(data, "environmentMatcher", ""), generationType)) {
            return Optional.empty();
        }

        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null) {
            return Optional.empty();
        }

        for (JsonElement element : transformers) {
            if (!element.isJsonObject()) {
                continue;
            }
            Optional<JsonObject> found = findNaturalAirTransformer(element.getAsJsonObject(), generationType);
            if (found.isPresent()) {
                return found;
            }
        }

        return Optional.empty();
    }

    /**
     * Both a marker name and a metadata-1 form must appear somewhere in the normalized text;
     * matching is by substring.
     */
    private static boolean supportsNaturalAirSource(String sourceExpression) {
        String normalized = normalize(sourceExpression);
        return (normalized.contains("generic_space") || normalized.contains("negativespace"))
                && (normalized.contains("metadata=1") || normalized.contains("#1"));
    }

    /**
     * Only a blank expression or the replaceable/foliage pair, in either order with single spaces
     * around the bar, counts as supported.
     */
    private static boolean supportsDestExpression(String destExpression) {
        String normalized = normalize(destExpression);
        return normalized.isBlank()
                || "is:replaceable | is:foliage".equals(normalized)
                || "is:foliage | is:replaceable".equals(normalized);
    }

    /**
     * Returns null, instead of throwing, when the object is null, the key is missing or the value
     * is the wrong JSON kind.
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
        // A numeric or boolean primitive comes back as its text form, not the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        JsonElement element = object == null ? null : object.get(key);
        // A string primitive that is not a number throws NumberFormatException, which
        // Settings.parse catches.
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}

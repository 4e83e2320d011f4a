/*
 * Grows natural terrain outward and downward from a placement plan's natural-fill positions, and
 * places snow layers on exposed top blocks. apply parses the structure's transformer JSON into
 * Settings and collects the NATURAL_FILL anchors. It then spreads a density cloud from them with
 * buildCloud and writes a ground-matched block into each grown position whose world block is
 * replaceable, lowest layer first. Block choice samples nearby ground through
 * sampledSurfaceMaterial, and grown top blocks get a snow cap when the spot is cold or already
 * snowy. A separate path, applySavedSurfaceCaps, picks snow-cap candidates per column from the
 * plan's own operations; the class holds only constants, so all state lives inside each call.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyNaturalTerrainBlender
{
    /**
     * Used when the transformer JSON has no naturalExpansionDistance; with 4.0 a step down costs
     * 0.25 density and a sideways step 0.5, so without randomization the cloud reaches three
     * blocks below an anchor and one block beside it.
     */
    private static final double DEFAULT_EXPANSION_DISTANCE = 4.0D;
    /**
     * Default destination rule; supportsDestExpression and canPenetrateNaturalDestination also
     * accept it with its two terms swapped.
     */
    private static final String DEFAULT_DEST_EXPRESSION = "is:replaceable | is:foliage";

    /**
     * Bounds of the ground search in sampledSurfaceMaterial: columns within Manhattan distance 5
     * horizontally, each scanned from 4 blocks above down to 8 blocks below the position.
     */
    private static final int SAMPLE_RADIUS = 5;
    private static final int SAMPLE_UP = 4;
    private static final int SAMPLE_DOWN = 8;

    private LegacyNaturalTerrainBlender()
    {
    }

    /**
     * Same as the six-argument form with a blank generation type, which makes the transformer
     * search skip its environmentMatcher check.
     */
    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report)
    {
        return apply(structure, plan, target, origin, report, "");
    }

    /**
     * Returns counts rather than throwing; disabled settings, a non-positive expansion distance or
     * a plan with no NATURAL_FILL operations all yield an all-zero Result that still carries the
     * parsed settings.
     */
    public static Result apply(LegacyStructure structure, LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report, String generationType)
    {
        Settings settings = Settings.parse(structure, report, generationType);
        if (!settings.enabled() || settings.expansionDistance() <= 0.0D)
        {
            return Result.empty(settings);
        }

        Set<BlockPos> anchors = naturalFillAnchors(plan);
        if (anchors.isEmpty())
        {
            return Result.empty(settings);
        }

        // The bounds cover every operation in the plan, not only the anchors, so random density
        // points are scattered over the whole structure box.
        CloudBounds cloudBounds = CloudBounds.from(plan.operations());
        Map<BlockPos, Double> cloud = buildCloud(anchors, settings, target, origin, cloudBounds, randomizationSeed(structure.id(), target, origin));
        // Anchors themselves are not rewritten here; only grown positions are placed, sorted by Y
        // then X then Z so lower layers are written before the ones above them.
        List<BlockPos> expansionPositions = cloud.keySet().stream()
                .filter(pos -> !anchors.contains(pos))
                .sorted(Comparator.comparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .toList();

        int filled = 0;
        int skipped = 0;
        for (BlockPos localPos : expansionPositions)
        {
            BlockPos targetPos = origin.offset(localPos);
            // Positions the target refuses are dropped without counting as skipped, so filled plus
            // skipped can be less than considered.
            if (!target.allowsWrite(targetPos))
            {
                continue;
            }

            BlockState destination = target.getBlockState(targetPos);
            // Solid world blocks are kept; fill only goes into air, replaceable blocks, leaves,
            // flowers and tree-replaceable blocks.
            if (!canReplaceNaturally(destination))
            {
                skipped++;
                continue;
            }

            // A position with another cloud position directly above it is buried, so it takes the
            // filler material (for example dirt under grass) and is never snow-capped; anchors
            // count as cloud for this test.
            boolean filler = cloud.containsKey(localPos.above());
            BlockState naturalState = naturalBlock(target, targetPos, filler);
            if (target.setBlock(targetPos, naturalState))
            {
                if (!filler)
                {
                    applySurfaceCap(target, targetPos, naturalState);
                }
                filled++;
            }
            else
            {
                skipped++;
            }
        }

        return new Result(filled, skipped, expansionPositions.size(), settings);
    }

    /**
     * Overload with no target, so no world block can stop the spread; bounds come from the anchors
     * alone and the seed is 0.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings)
    {
        return buildCloud(anchors, settings, null, BlockPos.ZERO, CloudBounds.from(anchors), 0L);
    }

    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings, LegacyPlacementTarget target, BlockPos origin)
    {
        return buildCloud(anchors, settings, target, origin, CloudBounds.from(anchors), 0L);
    }

    /**
     * Spreads density from each anchor at 1.0 through a queue: each step down or sideways
     * subtracts the direction's falloff times the density field at the new position. A position is
     * stored and queued again only when it gains more than 1.0E-5 over its current value, and the
     * loop ends once no neighbour improves. Example with distance 4 and no randomization: anchor
     * 1.0, below it 0.75, 0.5, 0.25, then 0.0 is rejected; sideways 0.5, then 0.0 is rejected.
     */
    static Map<BlockPos, Double> buildCloud(Set<BlockPos> anchors, Settings settings, LegacyPlacementTarget target, BlockPos origin, CloudBounds cloudBounds, long randomizationSeed)
    {
        Map<BlockPos, Double> cloud = new HashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        DensityField densityField = DensityField.create(cloudBounds, settings.randomization(), randomizationSeed);

        for (BlockPos anchor : anchors)
        {
            BlockPos immutable = anchor.immutable();
            // Anchors start at full density and are stored as immutable copies so map keys cannot
            // change under the map.
            cloud.put(immutable, 1.0D);
            queue.add(immutable);
        }

        while (!queue.isEmpty())
        {
            BlockPos current = queue.remove();
            double density = cloud.getOrDefault(current, 0.0D);

            for (Direction direction : expansionDirections())
            {
                double falloff = falloff(direction, settings.expansionDistance());
                if (falloff <= 0.0D)
                {
                    continue;
                }

                BlockPos next = current.relative(direction).immutable();
                double nextDensity = density - falloff * densityField.value(next);
                // A non-positive density ends the branch, and the small tolerance keeps float
                // noise from requeuing a position that an equal density already reached.
                if (nextDensity <= 0.0D || cloud.getOrDefault(next, 0.0D) >= nextDensity - 1.0E-5D)
                {
                    continue;
                }

                // With a target, the world block at the shifted position must be passable; a
                // blocked position is left out of the cloud and nothing spreads through it.
                if (target != null && !canPenetrateNaturally(target.getBlockState(origin.offset(next)), settings.destExpression(), nextDensity))
                {
                    continue;
                }

                cloud.put(next, nextDensity);
                queue.add(next);
            }
        }

        return cloud;
    }

    /**
     * Exposes one density-field sample for a box at the origin; each size is clamped to at least
     * 1, so a zero or negative size still forms a valid box.
     */
    static double randomizedFalloffMultiplier(BlockPos pos, int width, int height, int length, double randomization, long seed)
    {
        return DensityField.create(new CloudBounds(0, 0, 0, Math.max(1, width), Math.max(1, height), Math.max(1, length)), randomization, seed).value(pos);
    }

    /**
     * Fixed netherrack or end stone in those dimensions; stone more than three blocks below sea
     * level (with sea level 63, y 59 and lower); otherwise the nearest sampled ground material,
     * falling back to grass on top and dirt as filler when no ground is found nearby.
     */
    public static BlockState naturalBlock(LegacyPlacementTarget target, BlockPos pos, boolean filler)
    {
        if (target.dimension() == Level.NETHER)
        {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (target.dimension() == Level.END)
        {
            return Blocks.END_STONE.defaultBlockState();
        }
        if (pos.getY() < target.getSeaLevel() - 3)
        {
            return Blocks.STONE.defaultBlockState();
        }

        return sampledSurfaceMaterial(target, pos)
                .map(material -> filler ? material.filler() : material.top())
                .orElse(filler ? Blocks.DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState());
    }

    /**
     * Natural-fill path: only grass, dirt, coarse dirt, podzol and mycelium qualify as a base for
     * snow.
     */
    public static boolean applySurfaceCap(LegacyPlacementTarget target, BlockPos pos, BlockState placedState)
    {
        return applySurfaceCap(target, pos, placedState, false);
    }

    /**
     * Saved-plan path that also accepts solid blocks without fluid or block entity as a base for
     * snow.
     */
    static boolean applySavedSurfaceCap(LegacyPlacementTarget target, BlockPos pos, BlockState placedState)
    {
        return applySurfaceCap(target, pos, placedState, true);
    }

    /**
     * Returns true only when a snow layer was written. That needs the overworld, a cappable placed
     * block, and a writable space above holding air or a replaceable block. The spot must also be
     * cold or already snowy, and snow must be able to survive there.
     */
    private static boolean applySurfaceCap(LegacyPlacementTarget target, BlockPos pos, BlockState placedState, boolean includeSavedArchitecturalSurfaces)
    {
        if (target.dimension() != Level.OVERWORLD || !isSnowCappableTop(placedState, includeSavedArchitecturalSurfaces))
        {
            return false;
        }

        BlockPos above = pos.above();
        if (!target.allowsWrite(above))
        {
            return false;
        }

        BlockState destination = target.getBlockState(above);
        if (!canReplaceSnowCap(destination) || !shouldCapWithSnow(target, above))
        {
            return false;
        }

        BlockState snow = Blocks.SNOW.defaultBlockState();
        return target.canSurvive(snow, above) && target.setBlock(above, snow);
    }

    /**
     * Places snow caps on the saved plan's top blocks whose column has no higher blocking operation,
     * judged from the plan's operations rather than from the target.
     */
    public static SavedSurfaceCapResult applySavedSurfaceCaps(LegacyPlacementPlan plan, LegacyPlacementTarget target, BlockPos origin, LegacyPlacementSettings settings)
    {
        int[] candidateIndices = savedSurfaceCapOperationIndices(plan, settings);
        if (candidateIndices.length == 0)
        {
            return new SavedSurfaceCapResult(0, 0);
        }

        int capped = 0;
        int considered = 0;
        for (int candidateIndex : candidateIndices)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(candidateIndex);
            // Counts every candidate tried, whether or not it ended up capped.
            considered++;
            if (applySavedSurfaceCap(target, operation.target(origin), operation.state()))
            {
                capped++;
            }
        }

        return new SavedSurfaceCapResult(capped, considered);
    }

    /**
     * Returns the local positions of the same candidates as an unmodifiable set; several
     * operations at one position collapse into one entry.
     */
    public static Set<BlockPos> savedSurfaceCapCandidates(LegacyPlacementPlan plan, LegacyPlacementSettings settings)
    {
        int[] candidateIndices = savedSurfaceCapOperationIndices(plan, settings);
        if (candidateIndices.length == 0)
        {
            return Set.of();
        }

        Set<BlockPos> candidates = new HashSet<>(candidateIndices.length);
        for (int candidateIndex : candidateIndices)
        {
            candidates.add(plan.operations().get(candidateIndex).localPos());
        }
        return Set.copyOf(candidates);
    }

    /**
     * Two passes over the plan. The first records, per X/Z column, the highest Y of any operation
     * that blocks exposure; the second keeps each SET_BLOCK whose state can hold snow and sits at
     * or above that height. Example: a grass block at y 5 under a stone SET_BLOCK at y 7 in the
     * same column is dropped, while with nothing higher it is kept. Disabled saved caps give an
     * empty array.
     */
    static int[] savedSurfaceCapOperationIndices(LegacyPlacementPlan plan, LegacyPlacementSettings settings)
    {
        if (!savedSurfaceCapsEnabled(settings))
        {
            return new int[0];
        }

        Map<Long, Integer> highestBlockerByColumn = new HashMap<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations())
        {
            if (!blocksSavedSurfaceExposure(operation))
            {
                continue;
            }

            BlockPos pos = operation.localPos();
            highestBlockerByColumn.merge(columnKey(pos), pos.getY(), Math::max);
        }

        // A candidate is itself a blocker, so it can only pass when it is the highest blocker in
        // its column; the array is sized to the number of columns and trimmed at the end.
        int[] candidateIndices = new int[highestBlockerByColumn.size()];
        int candidateCount = 0;
        for (int operationIndex = 0; operationIndex < plan.operations().size(); operationIndex++)
        {
            LegacyPlacementPlan.Operation operation = plan.operations().get(operationIndex);
            if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK || !isSavedSurfaceSnowCappableTop(operation.state()))
            {
                continue;
            }

            BlockPos pos = operation.localPos();
            int highestBlocker = highestBlockerByColumn.getOrDefault(columnKey(pos), Integer.MIN_VALUE);
            if (highestBlocker <= pos.getY())
            {
                candidateIndices[candidateCount++] = operationIndex;
            }
        }

        return candidateCount == candidateIndices.length ? candidateIndices : Arrays.copyOf(candidateIndices, candidateCount);
    }

    /**
     * Saved caps run only in COMPATIBILITY mode for the natural or vanilla generation types; null
     * settings disable them.
     */
    public static boolean savedSurfaceCapsEnabled(LegacyPlacementSettings settings)
    {
        if (settings == null || settings.mode() != LegacyPlacementSettings.Mode.COMPATIBILITY)
        {
            return false;
        }

        String generationType = LegacyGenerationTypes.normalize(settings.generationType());
        return "natural".equals(generationType) || "vanilla".equals(generationType);
    }

    public record SavedSurfaceCapResult(int capped, int considered)
    {
    }

    /**
     * NATURAL_FILL always counts as a blocker; other non-SET_BLOCK kinds never do, and SET_BLOCK
     * counts when its state is present, not air and not replaceable.
     */
    private static boolean blocksSavedSurfaceExposure(LegacyPlacementPlan.Operation operation)
    {
        if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL)
        {
            return true;
        }
        if (operation.kind() != LegacyPlacementPlan.OperationKind.SET_BLOCK)
        {
            return false;
        }

        BlockState state = operation.state();
        return state != null && !state.isAir() && !state.canBeReplaced();
    }

    /**
     * Packs X into the high 32 bits and Z, taken as unsigned, into the low 32 bits, so each X/Z
     * pair gets its own key; for example x 1, z -1 gives 0x1FFFFFFFF.
     */
    private static long columnKey(BlockPos pos)
    {
        return ((long) pos.getX() << 32) ^ (pos.getZ() & 0xFFFFFFFFL);
    }

    /**
     * Decides both which world blocks natural fill may overwrite and, while the cloud spreads,
     * which blocks it may pass through.
     */
    public static boolean canReplaceNaturally(BlockState state)
    {
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES);
    }

    /**
     * Collects the NATURAL_FILL local positions; repeated positions collapse in the set.
     */
    private static Set<BlockPos> naturalFillAnchors(LegacyPlacementPlan plan)
    {
        Set<BlockPos> anchors = new HashSet<>();
        for (LegacyPlacementPlan.Operation operation : plan.operations())
        {
            if (operation.kind() == LegacyPlacementPlan.OperationKind.NATURAL_FILL)
            {
                anchors.add(operation.localPos());
            }
        }
        return anchors;
    }

    /**
     * Searches a diamond of 61 columns (Manhattan radius 5) around the position, scanning each
     * column downward and taking only its first block that yields a material. Score is horizontal
     * distance times 16 plus the vertical offset, and since the offset never exceeds 8, any nearer
     * column wins: a hit two blocks below in the same column scores 2, while one column over at
     * the same height scores 16. Ties keep the earlier column.
     */
    private static Optional<SurfaceMaterial> sampledSurfaceMaterial(LegacyPlacementTarget target, BlockPos pos)
    {
        SurfaceMaterial best = null;
        int bestScore = Integer.MAX_VALUE;

        for (int dx = -SAMPLE_RADIUS; dx <= SAMPLE_RADIUS; dx++)
        {
            for (int dz = -SAMPLE_RADIUS; dz <= SAMPLE_RADIUS; dz++)
            {
                int horizontalDistance = Math.abs(dx) + Math.abs(dz);
                if (horizontalDistance > SAMPLE_RADIUS)
                {
                    continue;
                }

                for (int dy = SAMPLE_UP; dy >= -SAMPLE_DOWN; dy--)
                {
                    BlockPos samplePos = pos.offset(dx, dy, dz);
                    Optional<SurfaceMaterial> material = surfaceMaterial(target, samplePos);
                    if (material.isEmpty())
                    {
                        continue;
                    }

                    int score = horizontalDistance * 16 + Math.abs(dy);
                    if (score < bestScore)
                    {
                        best = material.get();
                        bestScore = score;
                    }
                    // Ends the column at the first recognised ground block even when it did not
                    // beat the best score; unrecognised solid blocks such as stone give empty, so
                    // the scan continues below them.
                    break;
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /**
     * Maps one world block to a top and filler pair; air, replaceable blocks and blocks not listed
     * here give empty.
     */
    private static Optional<SurfaceMaterial> surfaceMaterial(LegacyPlacementTarget target, BlockPos samplePos)
    {
        BlockState state = target.getBlockState(samplePos);
        if (state.isAir() || state.canBeReplaced())
        {
            return Optional.empty();
        }

        // Snow is looked through to the block beneath; if that gives nothing, snow blocks are used
        // for both parts.
        if (state.is(Blocks.SNOW))
        {
            return surfaceMaterial(target, samplePos.below())
                    .or(() -> Optional.of(new SurfaceMaterial(Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.SNOW_BLOCK.defaultBlockState())));
        }
        if (state.is(Blocks.MYCELIUM))
        {
            return Optional.of(new SurfaceMaterial(Blocks.MYCELIUM.defaultBlockState(), Blocks.DIRT.defaultBlockState()));
        }
        if (state.is(Blocks.PODZOL))
        {
            return Optional.of(new SurfaceMaterial(Blocks.PODZOL.defaultBlockState(), Blocks.DIRT.defaultBlockState()));
        }
        if (state.is(Blocks.GRASS_BLOCK))
        {
            return Optional.of(new SurfaceMaterial(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState()));
        }
        // Plain dirt becomes a grass top only when grass lies nearby in the overworld at or above
        // three below sea level; otherwise dirt is used for both parts.
        if (state.is(Blocks.DIRT))
        {
            return Optional.of(nearbyGrassSurface(target, samplePos)
                    ? new SurfaceMaterial(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.DIRT.defaultBlockState())
                    : new SurfaceMaterial(Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState()));
        }
        if (state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT))
        {
            // Coarse and rooted dirt, like terracotta below, reuse their own block in its default
            // state for both top and filler.
            return Optional.of(new SurfaceMaterial(state.getBlock().defaultBlockState(), state.getBlock().defaultBlockState()));
        }
        if (state.is(Blocks.MUD))
        {
            return Optional.of(new SurfaceMaterial(Blocks.MUD.defaultBlockState(), Blocks.MUD.defaultBlockState()));
        }
        if (state.is(Blocks.SAND))
        {
            return Optional.of(new SurfaceMaterial(Blocks.SAND.defaultBlockState(), Blocks.SAND.defaultBlockState()));
        }
        if (state.is(Blocks.RED_SAND))
        {
            return Optional.of(new SurfaceMaterial(Blocks.RED_SAND.defaultBlockState(), Blocks.RED_SAND.defaultBlockState()));
        }
        if (state.is(Blocks.GRAVEL))
        {
            return Optional.of(new SurfaceMaterial(Blocks.GRAVEL.defaultBlockState(), Blocks.GRAVEL.defaultBlockState()));
        }
        if (state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW))
        {
            return Optional.of(new SurfaceMaterial(Blocks.SNOW_BLOCK.defaultBlockState(), Blocks.SNOW_BLOCK.defaultBlockState()));
        }

        if (isTerracotta(state))
        {
            return Optional.of(new SurfaceMaterial(state.getBlock().defaultBlockState(), state.getBlock().defaultBlockState()));
        }

        return Optional.empty();
    }

    private static boolean canPenetrateNaturally(BlockState state, String destExpression, double density)
    {
        return canPenetrateNaturalDestination(canReplaceNaturally(state), destExpression, density);
    }

    /**
     * Density 1.0 or more always passes; below that the result is replaceableOrFoliage for every
     * expression, blank, default or otherwise.
     */
    static boolean canPenetrateNaturalDestination(boolean replaceableOrFoliage, String destExpression, double density)
    {
        if (density >= 1.0D)
        {
            return true;
        }

        String normalized = normalize(destExpression);
        if (normalized.isBlank() || DEFAULT_DEST_EXPRESSION.equals(normalized) || "is:foliage | is:replaceable".equals(normalized))
        {
            return replaceableOrFoliage;
        }

        return replaceableOrFoliage;
    }

    /**
     * Looks for grass in a 5 by 3 by 5 box around the dirt, but only after
     * shouldPromotePlainDirtToGrassTop allows it.
     */
    private static boolean nearbyGrassSurface(LegacyPlacementTarget target, BlockPos samplePos)
    {
        if (!shouldPromotePlainDirtToGrassTop(target.dimension() == Level.OVERWORLD, samplePos.getY(), target.getSeaLevel(), true))
        {
            return false;
        }

        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    if (target.getBlockState(samplePos.offset(dx, dy, dz)).is(Blocks.GRASS_BLOCK))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes plain values so the rule stands apart from the world; with sea level 63 it accepts y
     * 60 and above.
     */
    static boolean shouldPromotePlainDirtToGrassTop(boolean overworld, int y, int seaLevel, boolean nearbyGrassSurface)
    {
        return overworld && y >= seaLevel - 3 && nearbyGrassSurface;
    }

    private static boolean isSnowCappableTop(BlockState state, boolean includeSavedArchitecturalSurfaces)
    {
        return isGroundSnowCappableTop(state)
                || (includeSavedArchitecturalSurfaces && isSavedArchitecturalSnowCappableTop(state));
    }

    private static boolean isSavedSurfaceSnowCappableTop(BlockState state)
    {
        return isGroundSnowCappableTop(state) || isSavedArchitecturalSnowCappableTop(state);
    }

    private static boolean isGroundSnowCappableTop(BlockState state)
    {
        return state.is(Blocks.GRASS_BLOCK)
                || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL)
                || state.is(Blocks.MYCELIUM);
    }

    /**
     * Accepts any non-null, non-air, non-replaceable block with no fluid and no block entity, such
     * as stone or planks saved in a plan.
     */
    private static boolean isSavedArchitecturalSnowCappableTop(BlockState state)
    {
        return state != null
                && !state.isAir()
                && !state.canBeReplaced()
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity();
    }

    private static boolean canReplaceSnowCap(BlockState state)
    {
        return state.isAir() || state.canBeReplaced();
    }

    /**
     * A biome cold enough to snow is enough, though it is checked only when the target has a
     * level; otherwise any snow layer, snow block or powder snow within two blocks sideways and
     * one up or down counts.
     */
    private static boolean shouldCapWithSnow(LegacyPlacementTarget target, BlockPos pos)
    {
        ServerLevel level = target.level();
        if (level != null && level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel()))
        {
            return true;
        }

        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    BlockState state = target.getBlockState(pos.offset(dx, dy, dz));
                    if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isTerracotta(BlockState state)
    {
        return state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.WHITE_TERRACOTTA)
                || state.is(Blocks.ORANGE_TERRACOTTA)
                || state.is(Blocks.MAGENTA_TERRACOTTA)
                || state.is(Blocks.LIGHT_BLUE_TERRACOTTA)
                || state.is(Blocks.YELLOW_TERRACOTTA)
                || state.is(Blocks.LIME_TERRACOTTA)
                || state.is(Blocks.PINK_TERRACOTTA)
                || state.is(Blocks.GRAY_TERRACOTTA)
                || state.is(Blocks.LIGHT_GRAY_TERRACOTTA)
                || state.is(Blocks.CYAN_TERRACOTTA)
                || state.is(Blocks.PURPLE_TERRACOTTA)
                || state.is(Blocks.BLUE_TERRACOTTA)
                || state.is(Blocks.BROWN_TERRACOTTA)
                || state.is(Blocks.GREEN_TERRACOTTA)
                || state.is(Blocks.RED_TERRACOTTA)
                || state.is(Blocks.BLACK_TERRACOTTA);
    }

    /**
     * Down first, then the four horizontal directions; UP is never included, so the cloud never
     * rises above its anchors. A fresh list is built on every call.
     */
    private static List<Direction> expansionDirections()
    {
        List<Direction> directions = new ArrayList<>();
        directions.add(Direction.DOWN);
        for (Direction direction : Direction.Plane.HORIZONTAL)
        {
            directions.add(direction);
        }
        return directions;
    }

    /**
     * Horizontal steps cost twice as much as downward ones: with distance 4 that is 2 / 4 = 0.5
     * sideways and 1 / 4 = 0.25 down. UP and a non-positive distance give 0, which buildCloud
     * treats as no step.
     */
    private static double falloff(Direction direction, double expansionDistance)
    {
        if (expansionDistance <= 0.0D || direction == Direction.UP)
        {
            return 0.0D;
        }
        double sideExpansionDistance = direction.getAxis().isHorizontal() ? 0.5D : 1.0D;
        return (1.0D / sideExpansionDistance) / expansionDistance;
    }

    /**
     * Combines the world seed (when a level exists), the normalized structure id and the origin,
     * so one structure at one origin in one world always gets the same density field.
     */
    private static long randomizationSeed(String structureId, LegacyPlacementTarget target, BlockPos origin)
    {
        long seed = 7858543569085999765L;
        ServerLevel level = target.level();
        if (level != null)
        {
            seed ^= level.getSeed();
        }
        seed ^= (long) normalize(structureId).hashCode() * 0x9E3779B97F4A7C15L;
        seed ^= origin.asLong() * 0xBF58476D1CE4E5B9L;
        return mix64(seed);
    }

    /**
     * Scrambles the combined bits with xor-shifts and multiplications so that close inputs give
     * unrelated seeds.
     */
    private static long mix64(long value)
    {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Box in local coordinates given as a minimum corner plus sizes; each size is max minus min
     * plus one, so x from -2 to 3 gives width 6. An empty input gives a 1 by 1 by 1 box at zero.
     */
    record CloudBounds(int minX, int minY, int minZ, int width, int height, int length)
    {
        private static CloudBounds from(List<LegacyPlacementPlan.Operation> operations)
        {
            if (operations.isEmpty())
            {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (LegacyPlacementPlan.Operation operation : operations)
            {
                BlockPos pos = operation.localPos();
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }

            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        private static CloudBounds from(Set<BlockPos> positions)
        {
            if (positions.isEmpty())
            {
                return new CloudBounds(0, 0, 0, 1, 1, 1);
            }

            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for (BlockPos pos : positions)
            {
                minX = Math.min(minX, pos.getX());
                minY = Math.min(minY, pos.getY());
                minZ = Math.min(minZ, pos.getZ());
                maxX = Math.max(maxX, pos.getX());
                maxY = Math.max(maxY, pos.getY());
                maxZ = Math.max(maxZ, pos.getZ());
            }

            return new CloudBounds(minX, minY, minZ, maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        }

        private int volume()
        {
            return Math.max(1, width) * Math.max(1, height) * Math.max(1, length);
        }
    }

    private record DensityField(List<DensityValue> values)
    {
        private static DensityField unit()
        {
            return new DensityField(List.of(new DensityValue(1.0D, 0, 0, 0)));
        }

        /**
         * A randomization of about zero gives a flat 1.0 field. Otherwise about 4% of the box
         * volume, rounded and at least 1, becomes sample points; a 10 by 5 by 10 box gets 20. Each
         * point's value is 1 plus a random spread of up to randomization percent either way, and
         * draws landing on an already used position are dropped.
         */
        private static DensityField create(CloudBounds bounds, double randomization, long seed)
        {
            if (randomization <= 1.0E-6D)
            {
                return unit();
            }

            Random random = new Random(seed);
            int count = Math.max(1, (int) Math.floor(bounds.volume() * 0.04D + 0.5D));
            List<DensityValue> values = new ArrayList<>(count);
            Set<BlockPos> usedPositions = new HashSet<>();
            for (int i = 0; i < count; i++)
            {
                int x = bounds.minX() + random.nextInt(Math.max(1, bounds.width()));
                int y = bounds.minY() + random.nextInt(Math.max(1, bounds.height()));
                int z = bounds.minZ() + random.nextInt(Math.max(1, bounds.length()));
                BlockPos valuePos = new BlockPos(x, y, z);
                if (usedPositions.add(valuePos))
                {
                    double value = 1.0D + (random.nextDouble() - random.nextDouble()) * randomization / 100.0D;
                    values.add(new DensityValue(value, x, y, z));
                }
            }

            return values.isEmpty() ? unit() : new DensityField(List.copyOf(values));
        }

        /**
         * With one point the field is flat. Otherwise points are blended with weight 1 over
         * distance to the eighth power, so the nearest point dominates: at distances 1 and 2 the
         * weights are 1 and 1/256. A position exactly on a point returns that point's value.
         */
        private double value(BlockPos pos)
        {
            if (values.size() == 1)
            {
                return values.get(0).value();
            }

            double totalWeight = 0.0D;
            double weightedValue = 0.0D;
            for (DensityValue value : values)
            {
                double dx = pos.getX() - value.x();
                double dy = pos.getY() - value.y();
                double dz = pos.getZ() - value.z();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                // Squaring the squared distance gives its fourth power, and squaring again gives
                // the eighth.
                double distance = distanceSquared * distanceSquared;
                distance *= distance;
                if (distance <= 0.0001D)
                {
                    return value.value();
                }

                double weight = 1.0D / distance;
                weightedValue += value.value() * weight;
                totalWeight += weight;
            }

            return totalWeight > 0.0D ? weightedValue / totalWeight : 1.0D;
        }
    }

    private record DensityValue(double value, int x, int y, int z)
    {
    }

    /**
     * considered is the number of grown positions, including ones the target refused to write.
     */
    public record Result(int filled, int skipped, int considered, Settings settings)
    {
        private static Result empty(Settings settings)
        {
            return new Result(0, 0, 0, settings);
        }
    }

    public record Settings(boolean enabled, double expansionDistance, double randomization, String sourceExpression, String destExpression)
    {
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report)
        {
            return parse(structure, report, "");
        }

        /**
         * Reads the structure JSON's "transformer" object, finds the first natural transformer
         * matching the generation type and fills defaults for missing keys. A source expression
         * without naturalfloor or generic_solid disables expansion silently, while an unrecognised
         * destination expression is only reported. Any runtime failure, such as malformed JSON or
         * a non-numeric distance, is reported and yields disabled settings.
         */
        public static Settings parse(LegacyStructure structure, LegacyConversionReport report, String generationType)
        {
            try
            {
                JsonObject root = JsonParser.parseString(structure.structureJson()).getAsJsonObject();
                Optional<JsonObject> naturalTransformer = findNaturalTransformer(getObject(root, "transformer"), generationType);
                if (naturalTransformer.isEmpty())
                {
                    return disabled();
                }

                JsonObject transformer = naturalTransformer.get();
                String sourceExpression = getString(transformer, "sourceExpression", "");
                String destExpression = getString(transformer, "destExpression", DEFAULT_DEST_EXPRESSION);
                double expansionDistance = getDouble(transformer, "naturalExpansionDistance", DEFAULT_EXPANSION_DISTANCE);
                double randomization = getDouble(transformer, "naturalExpansionRandomization", 0.0D);
                if (!supportsNaturalFloorSource(sourceExpression))
                {
                    return disabled();
                }
                if (!supportsDestExpression(destExpression))
                {
                    report.recordInternalMarker("natural", 0, "unsupported natural transformer destExpression '" + destExpression + "'; using replaceable/foliage compatibility fallback");
                }

                return new Settings(true, expansionDistance, randomization, sourceExpression, destExpression);
            }
            catch (RuntimeException e)
            {
                report.recordInternalMarker("natural", 0, "could not parse natural transformer; expansion disabled: " + e.getMessage());
                return disabled();
            }
        }

        private static Settings disabled()
        {
            return new Settings(false, 0.0D, 0.0D, "", "");
        }
    }

    /**
     * Depth-first search for the first wrapper whose type is natural; it returns that wrapper's
     * inner "transformer" object, or the wrapper itself when there is none. Other wrappers are
     * searched through data.transformers of their inner transformer (or of themselves). When a
     * generation type is given, a data.environmentMatcher that does not match cuts off that whole
     * branch.
     */
    private static Optional<JsonObject> findNaturalTransformer(JsonObject wrapper, String generationType)
    {
        if (wrapper == null)
        {
            return Optional.empty();
        }

        String type = normalize(getString(wrapper, "type", ""));
        JsonObject transformer = getObject(wrapper, "transformer");
        if ("natural".equals(type))
        {
            return Optional.ofNullable(transformer == null ? wrapper : transformer);
        }

        JsonObject searchRoot = transformer == null ? wrapper : transformer;
        JsonObject data = getObject(searchRoot, "data");
        if (data != null && generationType != null && !generationType.isBlank()
                && !LegacyGenerationEnvironment.matches(getString(data, "environmentMatcher", ""), generationType))
        {
            return Optional.empty();
        }

        JsonArray transformers = data == null ? null : getArray(data, "transformers");
        if (transformers == null)
        {
            return Optional.empty();
        }

        for (JsonElement element : transformers)
        {
            if (!element.isJsonObject())
            {
                continue;
            }
            Optional<JsonObject> found = findNaturalTransformer(element.getAsJsonObject(), generationType);
            if (found.isPresent())
            {
                return found;
            }
        }

        return Optional.empty();
    }

    /**
     * Substring match on the normalized text, so surrounding terms and letter case do not matter.
     */
    private static boolean supportsNaturalFloorSource(String sourceExpression)
    {
        String normalized = normalize(sourceExpression);
        return normalized.contains("naturalfloor") || normalized.contains("generic_solid");
    }

    private static boolean supportsDestExpression(String destExpression)
    {
        String normalized = normalize(destExpression);
        return normalized.isBlank() || DEFAULT_DEST_EXPRESSION.equals(normalized) || "is:foliage | is:replaceable".equals(normalized);
    }

    /**
     * These getters return null or the fallback when the object or key is missing or the value has
     * the wrong JSON kind; getString also gives the text form of numeric and boolean values.
     */
    private static JsonObject getObject(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(JsonObject object, String key, String fallback)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    private static double getDouble(JsonObject object, String key, double fallback)
    {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
    }

    /**
     * Null becomes empty so callers can compare without null checks; Locale.ROOT keeps lowercasing
     * the same on every system locale.
     */
    private static String normalize(String value)
    {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * top goes on exposed positions, filler on positions with cloud directly above.
     */
    private record SurfaceMaterial(BlockState top, BlockState filler)
    {
    }
}

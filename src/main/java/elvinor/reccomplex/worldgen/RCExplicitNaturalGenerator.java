/*
 * Plans and queues an explicit natural-style placement of a legacy structure at a chosen x/z. The
 * public plan resolves generation info and the block collection from the structure, then delegates
 * to the private plan with world-derived height limits and samplers; planForTests reaches the same
 * private plan with caller-supplied values. Planning either centres the structure at a fixed Y or
 * runs surface placement followed by water-footprint and conformity checks, throwing
 * IllegalArgumentException on any rejection, and returns a PlannedGeneration. enqueue takes that
 * plan and sends it to either the chunk ledger or a deferred queue, reporting the chosen path in a
 * QueueResult.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionCache;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyModernStructureNbt;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyWorldScriptAnalyzer;

import java.util.Locale;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class RCExplicitNaturalGenerator
{
    private RCExplicitNaturalGenerator()
    {
    }

    /**
     * Null level or structure is rejected before anything is parsed. The upper build limit passed
     * on is exclusive (min Y plus height), and surface heights come from legacySurfaceHeight so
     * the structure's surface expression is honoured.
     */
    public static PlannedGeneration plan(ServerLevel level, LegacyStructure structure, BlockPos anchor, OptionalInt fixedY, LegacyPlacementTransform transform, long seed, LegacyConversionReport report) throws LegacyStructureLoadException
    {
        if (level == null)
            throw new IllegalArgumentException("No server level is available.");
        if (structure == null)
            throw new IllegalArgumentException("No legacy structure was supplied.");

        LegacyNaturalGenerationInfo generationInfo = LegacyNaturalGenerationInfo.parse(structure);
        LegacyBlockCollection blockCollection = LegacyBlockCollectionCache.read(structure);
        return plan(structure, blockCollection, generationInfo, anchor, fixedY, transform, seed,
                level.getMinY(),
                level.getMinY() + level.getHeight(),
                RCConfig.legacyWorldgenMaxSurfaceDelta(),
                level.getSeaLevel(),
                (x, z) -> legacySurfaceHeight(level, generationInfo, x, z),
                level::getBlockState);
    }

    /**
     * Bypasses ServerLevel and RCConfig entirely, so build limits, sea level, the max surface
     * delta and all heights and block states come from the caller.
     */
    static PlannedGeneration planForTests(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo, BlockPos anchor, OptionalInt fixedY,
                                          LegacyPlacementTransform transform, long seed, int minBuildHeight, int maxBuildHeightExclusive, int maxSurfaceDelta, int seaLevel,
                                          LegacyWorldgenPlacement.HeightSampler heightSampler, LegacyWorldgenPlacement.BlockStateSampler blockStateSampler)
    {
        return plan(structure, blockCollection, generationInfo, anchor, fixedY, transform, seed, minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, heightSampler, blockStateSampler);
    }

    private static PlannedGeneration plan(LegacyStructure structure, LegacyBlockCollection blockCollection, LegacyNaturalGenerationInfo generationInfo, BlockPos anchor, OptionalInt fixedY,
                                          LegacyPlacementTransform transform, long seed, int minBuildHeight, int maxBuildHeightExclusive, int maxSurfaceDelta, int seaLevel,
                                          LegacyWorldgenPlacement.HeightSampler heightSampler, LegacyWorldgenPlacement.BlockStateSampler blockStateSampler)
    {
        if (anchor == null)
            throw new IllegalArgumentException("No explicit generation anchor was supplied.");
        if (blockCollection == null)
            throw new IllegalArgumentException("No legacy block collection was supplied.");

        // A null fixedY is treated as absent, which selects the surface-placement branch.
        OptionalInt safeFixedY = fixedY == null ? OptionalInt.empty() : fixedY;
        // A natural generation entry is required even for fixed-Y placement; only the surface
        // branch also demands a supported placer.
        LegacyNaturalGenerationInfo safeGenerationInfo = requireNaturalGeneration(structure, generationInfo);
        LegacyPlacementTransform safeTransform = transform == null ? LegacyPlacementTransform.NONE : transform;
        // Y is zeroed because surface placement finds the height itself; this Y-less anchor is
        // also what the returned plan records.
        BlockPos surfaceAnchor = new BlockPos(anchor.getX(), 0, anchor.getZ());
        LegacyWorldgenPlacement.SurfacePlacementResult surfacePlacement = null;
        BlockPos origin;
        // With a fixed Y, the surface, water-footprint and conformity checks are all skipped and
        // the structure is centred on the anchor at that height.
        if (safeFixedY.isPresent())
        {
            origin = LegacyWorldgenPlacement.centeredOrigin(new BlockPos(anchor.getX(), safeFixedY.getAsInt(), anchor.getZ()), blockCollection, safeTransform);
        }
        else
        {
            safeGenerationInfo = requireSupportedNaturalGeneration(structure, safeGenerationInfo);
            // The chunk passed is the one holding the anchor, for use by the
            // COMPATIBLE_TRIGGER_CHUNK footprint mode; seed and transform are passed so the same
            // inputs give the same origin.
            surfacePlacement = LegacyWorldgenPlacement.surfaceOrigin(surfaceAnchor, blockCollection, safeGenerationInfo, heightSampler, blockStateSampler,
                    minBuildHeight, maxBuildHeightExclusive, maxSurfaceDelta, seaLevel, seed, safeTransform, surfaceFootprintMode(), chunkPos(surfaceAnchor));
            if (surfacePlacement.rejected())
                throw new IllegalArgumentException("Natural placer rejected the target: " + surfacePlacement.reason());

            origin = surfacePlacement.origin();
            // A position counts as water here when its block state has any non-empty fluid state.
            LegacyWorldgenPlacement.ConformityResult waterFootprint = LegacyWorldgenPlacement.waterSurfaceFootprintConformity(
                    origin,
                    blockCollection,
                    safeGenerationInfo,
                    safeTransform,
                    heightSampler,
                    pos -> !blockStateSampler.blockState(pos).getFluidState().isEmpty());
            if (!waterFootprint.passes())
                throw new IllegalArgumentException("Natural water-footprint check rejected the target: " + waterFootprint.reason());

            // Runs only after the water-footprint check passes, so the reported reason is always
            // that of the first failing check.
            LegacyWorldgenPlacement.ConformityResult conformity = LegacyWorldgenPlacement.surfaceConformity(origin, blockCollection, safeGenerationInfo, safeTransform, blockStateSampler);
            if (!conformity.passes())
                throw new IllegalArgumentException("Natural conformity check rejected the target: " + conformity.reason());
        }

        // Applies to both branches, so a fixed Y that puts the structure outside the world's
        // writable range fails here.
        if (!LegacyWorldgenPlacement.withinBuildHeight(minBuildHeight, maxBuildHeightExclusive, origin, blockCollection))
            throw new IllegalArgumentException("Natural placement bounds exceed writable build height.");

        LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds = LegacyDeferredWorldgenPlacements.chunkBounds(origin, blockCollection, safeTransform);
        BoundingBox box = boundingBox(origin, blockCollection, safeTransform);
        // Ledger use is only allowed when the structure has no world scripts and does not need
        // whole-structure placement; enqueue reads this flag.
        boolean ledgerEligible = LegacyWorldScriptAnalyzer.analyze(structure).worldScripts() == 0
                && !LegacyModernStructureNbt.needsWholeStructureWorldgenPlacement(structure, blockCollection);
        // generationType is always "natural" here, and the block estimate is the collection's
        // size.
        return new PlannedGeneration(structure.id(), surfaceAnchor, safeFixedY, origin, safeTransform, "natural", blockCollection.size(), chunkBounds, box, ledgerEligible, surfacePlacement);
    }

    public static QueueResult enqueue(ServerLevel level, PlannedGeneration planned)
    {
        // Missing inputs yield an unqueued result tagged DEFERRED without touching any queue.
        if (level == null || planned == null)
            return new QueueResult(false, PlacementPath.DEFERRED);

        boolean ledgerEnabled = RCConfig.legacyWorldgenChunkComplementsEnabled();
        // An eligible plan whose affected chunks are all already loaded bypasses the ledger and is
        // reported as LOADED_DEFERRED. When the ledger is disabled or the plan is ineligible, both
        // flags are false and the path is DEFERRED.
        boolean loadedLedgerBypass = ledgerEnabled && planned.ledgerEligible() && affectedChunksLoaded(level, planned);
        boolean useLedger = ledgerEnabled && planned.ledgerEligible() && !loadedLedgerBypass;
        boolean queued = useLedger
                ? LegacyDeferredWorldgenPlacements.requestNaturalLedger(level, planned.structureId(), planned.origin(), planned.transform(), planned.estimatedBlocks(), planned.chunkBounds())
                : LegacyDeferredWorldgenPlacements.enqueueExplicitOrPark(level, planned.structureId(), planned.origin(), planned.transform(), planned.generationType(), planned.estimatedBlocks(), planned.chunkBounds());
        return new QueueResult(queued, useLedger ? PlacementPath.LEDGER : loadedLedgerBypass ? PlacementPath.LOADED_DEFERRED : PlacementPath.DEFERRED);
    }

    private static boolean affectedChunksLoaded(ServerLevel level, PlannedGeneration planned)
    {
        // Missing chunk bounds count as not loaded, so an eligible plan without bounds stays on
        // the ledger.
        return planned.chunkBounds() != null && LegacyDeferredWorldgenPlacements.chunksLoaded(level, planned.chunkBounds());
    }

    private static LegacyNaturalGenerationInfo requireSupportedNaturalGeneration(LegacyStructure structure, LegacyNaturalGenerationInfo generationInfo)
    {
        // The warnings from the generation info are joined with "; " into the error message when a
        // natural entry exists but has no supported placer.
        generationInfo = requireNaturalGeneration(structure, generationInfo);
        if (!generationInfo.placementSupported())
            throw new IllegalArgumentException("'" + structure.id() + "' has no supported natural placer for explicit generation: "
                    + String.join("; ", generationInfo.warnings()));
        return generationInfo;
    }

    private static LegacyNaturalGenerationInfo requireNaturalGeneration(LegacyStructure structure, LegacyNaturalGenerationInfo generationInfo)
    {
        // A null info is reported the same way as a structure with no natural entry.
        if (generationInfo == null || !generationInfo.naturalGenerationPresent())
            throw new IllegalArgumentException("'" + structure.id() + "' has no natural generation entry.");
        return generationInfo;
    }

    private static BoundingBox boundingBox(BlockPos origin, LegacyBlockCollection blockCollection, LegacyPlacementTransform transform)
    {
        // Width and length go through the transform, so they can differ from the collection's own
        // x/z sizes; height is never transformed. Example: origin (10,64,20), output width 5,
        // height 3, output length 7 gives an inclusive box 10 64 20 -> 14 66 26.
        int width = transform.outputWidth(blockCollection.width(), blockCollection.length());
        int length = transform.outputLength(blockCollection.width(), blockCollection.length());
        return new BoundingBox(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + width - 1,
                origin.getY() + blockCollection.height() - 1,
                origin.getZ() + length - 1);
    }

    private static LegacyWorldgenPlacement.SurfaceFootprintMode surfaceFootprintMode()
    {
        // The config flag picks COMPATIBLE_TRIGGER_CHUNK; otherwise the stricter STRICT_FULL
        // footprint is used.
        return RCConfig.legacyWorldgenCompatSurfaceFootprint()
                ? LegacyWorldgenPlacement.SurfaceFootprintMode.COMPATIBLE_TRIGGER_CHUNK
                : LegacyWorldgenPlacement.SurfaceFootprintMode.STRICT_FULL;
    }

    /**
     * Returns the heightmap value unchanged when there is no surface ray or the expression is not
     * one of the recognised forms. Otherwise scans downward and returns the Y just above the first
     * matching block, falling back to the heightmap value if nothing matches down to the minimum
     * Y. Example: heightmap 70 and first match at 63 gives 64.
     */
    private static int legacySurfaceHeight(ServerLevel level, LegacyNaturalGenerationInfo generationInfo, int x, int z)
    {
        int heightmapY = level.getHeight(heightmapType(generationInfo), x, z);
        if (generationInfo.surfaceRayKind() == LegacyNaturalGenerationInfo.SurfaceRayKind.NONE
                || !supportsSurfaceDestExpression(generationInfo.surfaceDestExpression()))
        {
            return heightmapY;
        }

        // Scan down from the heightmap for the first block matching the legacy surface expression
        int minY = level.getMinY();
        int maxY = level.getMinY() + level.getHeight() - 1;
        // The start is clamped so the scan never begins above the highest in-world Y.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, Math.min(maxY, heightmapY), z);
        for (int y = pos.getY(); y >= minY; y--)
        {
            pos.setY(y);
            if (matchesSurfaceDestExpression(level.getBlockState(pos), generationInfo.surfaceDestExpression()))
                return y + 1;
        }
        return heightmapY;
    }

    private static Heightmap.Types heightmapType(LegacyNaturalGenerationInfo generationInfo)
    {
        // UNDERWATER_FLOOR uses the ocean-floor heightmap so the water column is not taken as the
        // surface; every other placement kind uses WORLD_SURFACE.
        return generationInfo.placementKind() == LegacyNaturalGenerationInfo.PlacementKind.UNDERWATER_FLOOR
                ? Heightmap.Types.OCEAN_FLOOR
                : Heightmap.Types.WORLD_SURFACE;
    }

    private static boolean supportsSurfaceDestExpression(String expression)
    {
        // Comparison is on the normalized form, so case and whitespace are ignored, and a null or
        // blank expression is accepted. This list must match the cases handled in
        // matchesSurfaceDestExpression.
        String normalized = normalizeExpression(expression);
        return normalized.isBlank()
                || "blocks:movement&!is:foliage".equals(normalized)
                || "(blocks:movement&!is:foliage)|is:liquid".equals(normalized)
                || "!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized)
                || "is:liquid".equals(normalized);
    }

    private static boolean matchesSurfaceDestExpression(BlockState state, String expression)
    {
        // Each recognised expression maps to fixed block-state tests; a blank or unrecognised
        // expression falls back to "any non-air block".
        String normalized = normalizeExpression(expression);
        if (normalized.isBlank())
            return !state.isAir();
        if ("blocks:movement&!is:foliage".equals(normalized))
            return state.blocksMotion() && !isFoliage(state);
        if ("(blocks:movement&!is:foliage)|is:liquid".equals(normalized))
            return (state.blocksMotion() && !isFoliage(state)) || !state.getFluidState().isEmpty();
        if ("!(is:air|is:foliage|is:replaceable)&!is:liquid".equals(normalized))
            return !state.isAir() && !isFoliage(state) && !state.canBeReplaced() && state.getFluidState().isEmpty();
        if ("is:liquid".equals(normalized))
            return !state.getFluidState().isEmpty();
        return !state.isAir();
    }

    private static boolean isFoliage(BlockState state)
    {
        // Foliage means any block in the leaves, flowers, saplings or crops tags.
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.CROPS);
    }

    private static ChunkPos chunkPos(BlockPos pos)
    {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, whereas
        // integer division would give 0.
        return new ChunkPos(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
    }

    private static String normalizeExpression(String value)
    {
        // Example: " Blocks:Movement & !is:Foliage " becomes "blocks:movement&!is:foliage".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    /**
     * The route enqueue chose: ledger, the deferred queue because all affected chunks were loaded,
     * or the deferred queue otherwise.
     */
    public enum PlacementPath
    {
        LEDGER,
        LOADED_DEFERRED,
        DEFERRED
    }

    /**
     * Result of plan and the input to enqueue; chunkBounds and surfacePlacement may be null, the
     * latter for fixed-Y plans.
     */
    public record PlannedGeneration(String structureId, BlockPos anchor, OptionalInt fixedY, BlockPos origin, LegacyPlacementTransform transform,
                                    String generationType, int estimatedBlocks, LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds, BoundingBox boundingBox,
                                    boolean ledgerEligible, LegacyWorldgenPlacement.SurfacePlacementResult surfacePlacement)
    {
        public PlannedGeneration
        {
            // Null positions become BlockPos.ZERO and both positions are stored as immutable
            // copies; estimatedBlocks is clamped to at least zero.
            anchor = anchor == null ? BlockPos.ZERO : anchor.immutable();
            fixedY = fixedY == null ? OptionalInt.empty() : fixedY;
            origin = origin == null ? BlockPos.ZERO : origin.immutable();
            transform = transform == null ? LegacyPlacementTransform.NONE : transform;
            // The type string is stored in LegacyGenerationTypes' normalized form rather than as
            // passed.
            generationType = LegacyGenerationTypes.normalize(generationType);
            estimatedBlocks = Math.max(0, estimatedBlocks);
        }

        public boolean fixedHeight()
        {
            return fixedY.isPresent();
        }

        /**
         * Example output: "0,-2 -> 1,-1 (4 chunks)", or "unknown" when no bounds were computed.
         */
        public String chunkSpanText()
        {
            if (chunkBounds == null)
                return "unknown";
            return chunkBounds.minChunkX() + "," + chunkBounds.minChunkZ() + " -> "
                    + chunkBounds.maxChunkX() + "," + chunkBounds.maxChunkZ()
                    + " (" + chunkBounds.chunkCount() + " chunks)";
        }

        public String boundsText()
        {
            // Reads boundingBox directly, so it expects the non-null box that plan always
            // supplies.
            return boundingBox.minX() + " " + boundingBox.minY() + " " + boundingBox.minZ()
                    + " -> " + boundingBox.maxX() + " " + boundingBox.maxY() + " " + boundingBox.maxZ();
        }
    }

    public record QueueResult(boolean queued, PlacementPath path)
    {
        public String pathLabel()
        {
            // An exhaustive switch over the enum, so a new PlacementPath constant needs a label
            // here before this compiles.
            return switch (path)
            {
                case LEDGER -> "ledger";
                case LOADED_DEFERRED -> "loaded deferred";
                case DEFERRED -> "deferred";
            };
        }
    }
}

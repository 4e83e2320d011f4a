/*
 * Carries one planned natural placement from the planner through vanilla chunk generation and
 * chunk saving, then hands the placement body to the deferred legacy pipeline. The first
 * constructor copies a planned placement, and the second rebuilds the same fields from NBT, using
 * defaults when keys are missing. addAdditionalSaveData writes those fields back under the keys
 * the loader reads. postProcess acts only in the trigger chunk: it either requests a natural
 * ledger entry or enqueues or parks the body, and it records spacing only when that call reports
 * success.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;
import elvinor.reccomplex.RecurrentComplex;
import elvinor.reccomplex.legacy.LegacyGenerationTypes;
import elvinor.reccomplex.legacy.LegacyPlacementTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public final class RCNaturalStructurePiece extends StructurePiece
{
    private String structureId;
    private ResourceKey<Level> dimension;
    private ChunkPos triggerChunk;
    private BlockPos locateAnchor;
    private BlockPos origin;
    private LegacyPlacementTransform transform;
    private String generationType;
    private int estimatedBlocks;
    /**
     * May be null. It is then saved as an empty compound, read back as null, and logged as
     * "unknown".
     */
    private LegacyDeferredWorldgenPlacements.ChunkBounds chunkBounds;
    private boolean ledgerEligible;
    private String spacingCategory;

    public RCNaturalStructurePiece(RCNaturalStructurePlanner.PlannedPlacement placement)
    {
        // The placement's bounding box becomes the piece box, which decides which chunks vanilla
        // calls postProcess for.
        super(RCWorldgenRegistry.NATURAL_MARKER.get(), 0, placement.boundingBox());
        structureId = placement.structureId();
        dimension = placement.dimension();
        triggerChunk = placement.triggerChunk();
        locateAnchor = placement.locateAnchor();
        origin = placement.origin();
        transform = placement.transform();
        generationType = placement.generationType();
        estimatedBlocks = placement.estimatedBlocks();
        chunkBounds = placement.chunkBounds();
        ledgerEligible = placement.ledgerEligible();
        spacingCategory = placement.spacingCategory();
    }

    public RCNaturalStructurePiece(StructurePieceSerializationContext context, CompoundTag tag)
    {
        // The base constructor reads its own piece data from the same tag, so only the fields of
        // this class are restored below.
        super(RCWorldgenRegistry.NATURAL_MARKER.get(), tag);
        // Missing string keys default to empty strings, which the helpers below turn into fallback
        // values.
        structureId = tag.getStringOr("structureId", "");
        dimension = loadDimension(tag.getStringOr("dimension", ""));
        // Older tags without trigger chunk keys fall back to the chunk that contains the saved
        // origin.
        triggerChunk = loadTriggerChunk(tag);
        // Must run after triggerChunk is set, because the fallback anchor is derived from it.
        locateAnchor = loadLocateAnchor(tag, triggerChunk);
        origin = new BlockPos(tag.getIntOr("originX", 0), tag.getIntOr("originY", 0), tag.getIntOr("originZ", 0));
        transform = loadTransform(tag.getStringOr("transform", ""));
        generationType = LegacyGenerationTypes.normalize(tag.getStringOr("generationType", ""));
        // Clamps a negative saved count to zero.
        estimatedBlocks = Math.max(0, tag.getIntOr("estimatedBlocks", 0));
        // A missing key yields an empty compound, which loadChunkBounds turns into null.
        chunkBounds = loadChunkBounds(tag.getCompoundOrEmpty("chunkBounds"));
        ledgerEligible = tag.getBooleanOr("ledgerEligible", false);
        spacingCategory = LegacyWorldgenSpacing.normalizeCategory(tag.getStringOr("spacingCategory", ""));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag)
    {
        // A null id or dimension is written as an empty string. On load, an empty dimension
        // becomes the overworld.
        tag.putString("structureId", structureId == null ? "" : structureId);
        tag.putString("dimension", dimension == null ? "" : dimension.identifier().toString());
        // Positions and transform are dereferenced here without null checks, so both constructors
        // must leave them non-null.
        tag.putInt("triggerChunkX", triggerChunk.x());
        tag.putInt("triggerChunkZ", triggerChunk.z());
        tag.putInt("locateAnchorX", locateAnchor.getX());
        tag.putInt("locateAnchorY", locateAnchor.getY());
        tag.putInt("locateAnchorZ", locateAnchor.getZ());
        tag.putInt("originX", origin.getX());
        tag.putInt("originY", origin.getY());
        tag.putInt("originZ", origin.getZ());
        tag.putString("transform", transform.serializedName());
        tag.putString("generationType", generationType);
        tag.putInt("estimatedBlocks", estimatedBlocks);
        tag.put("chunkBounds", saveChunkBounds(chunkBounds));
        tag.putBoolean("ledgerEligible", ledgerEligible);
        tag.putString("spacingCategory", spacingCategory);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator, RandomSource random, BoundingBox boundingBox, ChunkPos chunkPos, BlockPos blockPos)
    {
        // Only the trigger chunk hands the placement body over to the legacy pipeline
        if (chunkPos.x() != triggerChunk.x() || chunkPos.z() != triggerChunk.z())
        {
            return;
        }

        // Spacing is recorded against the dimension of the live level, not the dimension stored in
        // this piece.
        ResourceKey<Level> actualDimension = level.getLevel().dimension();
        boolean queued = false;
        // The ledger path needs both the config switch and the eligibility flag. Otherwise the
        // body goes through enqueue-or-park with the "natural" label.
        if (RCConfig.legacyWorldgenChunkComplementsEnabled() && ledgerEligible)
        {
            queued = LegacyDeferredWorldgenPlacements.requestNaturalLedger(level.getLevel(), structureId, origin, transform, estimatedBlocks, chunkBounds);
        }
        else
        {
            queued = LegacyDeferredWorldgenPlacements.enqueueOrPark(level.getLevel(), structureId, origin, transform, "natural", estimatedBlocks, chunkBounds);
        }
        // On failure the method returns before recordAccepted, so a placement that was not queued
        // does not count toward spacing.
        if (!queued)
        {
            RecurrentComplex.LOGGER.warn(
                    "Vanilla generated RC natural structure marker for '{}' at locate {}, planned origin {}, trigger chunk {}, {}, bounds {}, but RC could not queue or park the legacy placement body",
                    structureId, locateAnchor.toShortString(), origin.toShortString(), triggerChunk.x(), triggerChunk.z(), chunkBoundsText(chunkBounds));
            return;
        }

        LegacyWorldgenSpacing.recordAccepted(actualDimension, structureId, spacingCategory, origin);
        RecurrentComplex.LOGGER.debug(
                "Vanilla generated RC natural structure marker for '{}' at locate {}, planned origin {}; accepted legacy body (trigger chunk={}, {}, bounds={}, transform={})",
                structureId, locateAnchor.toShortString(), origin.toShortString(), triggerChunk.x(), triggerChunk.z(), chunkBoundsText(chunkBounds), transform.serializedName());
    }

    private static CompoundTag saveChunkBounds(LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
    {
        CompoundTag tag = new CompoundTag();
        if (bounds == null)
        {
            return tag;
        }
        tag.putInt("minChunkX", bounds.minChunkX());
        tag.putInt("minChunkZ", bounds.minChunkZ());
        tag.putInt("maxChunkX", bounds.maxChunkX());
        tag.putInt("maxChunkZ", bounds.maxChunkZ());
        return tag;
    }

    private static LegacyDeferredWorldgenPlacements.ChunkBounds loadChunkBounds(CompoundTag tag)
    {
        // All four keys are required. A partly written tag gives null rather than zero-filled
        // bounds.
        if (tag == null || !tag.contains("minChunkX") || !tag.contains("minChunkZ")
                || !tag.contains("maxChunkX") || !tag.contains("maxChunkZ"))
        {
            return null;
        }
        return new LegacyDeferredWorldgenPlacements.ChunkBounds(
                tag.getIntOr("minChunkX", 0),
                tag.getIntOr("minChunkZ", 0),
                tag.getIntOr("maxChunkX", 0),
                tag.getIntOr("maxChunkZ", 0));
    }

    private static ResourceKey<Level> loadDimension(String value)
    {
        // A blank or unparsable id gives a null location, and that falls back to the overworld.
        Identifier location = value == null || value.isBlank() ? null : Identifier.tryParse(value);
        return location == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, location);
    }

    private static ChunkPos loadTriggerChunk(CompoundTag tag)
    {
        if (tag.contains("triggerChunkX") && tag.contains("triggerChunkZ"))
        {
            return new ChunkPos(tag.getIntOr("triggerChunkX", 0), tag.getIntOr("triggerChunkZ", 0));
        }
        // floorDiv rounds toward negative infinity, so originX = -17 maps to chunk -2, while plain
        // division would give -1.
        return new ChunkPos(Math.floorDiv(tag.getIntOr("originX", 0), 16), Math.floorDiv(tag.getIntOr("originZ", 0), 16));
    }

    private static BlockPos loadLocateAnchor(CompoundTag tag, ChunkPos triggerChunk)
    {
        if (tag.contains("locateAnchorX") && tag.contains("locateAnchorY") && tag.contains("locateAnchorZ"))
        {
            return new BlockPos(tag.getIntOr("locateAnchorX", 0), tag.getIntOr("locateAnchorY", 0), tag.getIntOr("locateAnchorZ", 0));
        }
        // Without saved anchor keys, the anchor is recomputed from the trigger chunk by the
        // planner.
        return RCNaturalStructurePlanner.locateAnchor(triggerChunk);
    }

    private static String chunkBoundsText(LegacyDeferredWorldgenPlacements.ChunkBounds bounds)
    {
        // For example, bounds with X from 2 to 4 and Z from -1 to 1 render as "2..4,-1..1".
        return bounds == null ? "unknown" : bounds.minChunkX() + ".." + bounds.maxChunkX() + "," + bounds.minChunkZ() + ".." + bounds.maxChunkZ();
    }

    private static LegacyPlacementTransform loadTransform(String value)
    {
        if (value == null || value.isBlank())
        {
            return LegacyPlacementTransform.NONE;
        }
        // Accepts either the enum constant name or the serialized name, so both spellings load.
        // Any other text falls through to NONE.
        for (LegacyPlacementTransform transform : LegacyPlacementTransform.values())
        {
            if (transform.name().equals(value) || transform.serializedName().equals(value))
            {
                return transform;
            }
        }
        return LegacyPlacementTransform.NONE;
    }
}

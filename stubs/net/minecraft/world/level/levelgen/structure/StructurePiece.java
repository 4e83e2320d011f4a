// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** One part of a structure start: its box, and what it does to each chunk it reaches. */
public abstract class StructurePiece
{
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox)
    {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** Reads the box ("BB": minX, minY, minZ, maxX, maxY, maxZ) and depth ("GD") of a saved piece. */
    protected StructurePiece(StructurePieceType type, CompoundTag tag)
    {
        this(type, tag.getIntOr("GD", 0), readBox(tag));
    }

    private static BoundingBox readBox(CompoundTag tag)
    {
        int[] box = tag.getIntArray("BB").filter(values -> values.length == 6).orElse(new int[6]);
        return new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** The saved form: id of the piece type, box, depth and the piece's own data. */
    public final CompoundTag createTag(StructurePieceSerializationContext context)
    {
        CompoundTag tag = new CompoundTag();
        Identifier id = BuiltInRegistries.STRUCTURE_PIECE.getKey(type);
        tag.putString("id", id == null ? "" : id.toString());
        tag.put("BB", new IntArrayTag(new int[] {boundingBox.minX(), boundingBox.minY(), boundingBox.minZ(), boundingBox.maxX(), boundingBox.maxY(), boundingBox.maxZ()}));
        tag.putInt("GD", genDepth);
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    /** Called for each chunk the piece reaches, with that chunk's box. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator, RandomSource random, BoundingBox boundingBox, ChunkPos chunkPos, BlockPos blockPos);

    public BoundingBox getBoundingBox()
    {
        return boundingBox;
    }

    public int getGenDepth()
    {
        return genDepth;
    }

    public StructurePieceType getType()
    {
        return type;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** A structure that starts in a chunk, with its pieces. */
public final class StructureStart
{
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final PiecesContainer pieceContainer;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer)
    {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public boolean isValid()
    {
        return !pieceContainer.isEmpty();
    }

    public BoundingBox getBoundingBox()
    {
        if (cachedBoundingBox == null)
        {
            BoundingBox box = pieceContainer.calculateBoundingBox();
            // Minecraft throws when there are no pieces, but this stub caches a zero-size box at
            // the origin instead.
            cachedBoundingBox = box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
        }
        return cachedBoundingBox;
    }

    public List<StructurePiece> getPieces()
    {
        return pieceContainer.pieces();
    }

    public Structure getStructure()
    {
        return structure;
    }

    public ChunkPos getChunkPos()
    {
        return chunkPos;
    }

    public int getReferences()
    {
        return references;
    }

    /** Lets every piece that reaches the chunk's box do its part there. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunk)
    {
        if (!isValid())
        {
            return;
        }
        for (StructurePiece piece : getPieces())
        {
            if (piece.getBoundingBox().intersects(chunkBox))
            {
                // Minecraft gives every piece the same position (the centre of the first piece's
                // box, at that box's minY) and then calls the structure's afterPlace; this stub
                // gives the chunk's min corner at each piece's own minY.
                piece.postProcess(level, structureManager, generator, random, chunkBox, chunk, new net.minecraft.core.BlockPos(chunk.getMinBlockX(), piece.getBoundingBox().minY(), chunk.getMinBlockZ()));
            }
        }
    }
}

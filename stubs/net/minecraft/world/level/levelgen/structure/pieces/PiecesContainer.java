// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of a structure start. */
public record PiecesContainer(List<StructurePiece> pieces)
{
    public PiecesContainer
    {
        pieces = List.copyOf(pieces);
    }

    public boolean isEmpty()
    {
        return pieces.isEmpty();
    }

    /** The box around all pieces; null when there are none. */
    public BoundingBox calculateBoundingBox()
    {
        BoundingBox box = null;
        for (StructurePiece piece : pieces)
        {
            box = box == null ? piece.getBoundingBox() : box.encapsulate(piece.getBoundingBox());
        }
        return box;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces a structure start is made of. */
public class StructurePiecesBuilder
{
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece)
    {
        pieces.add(piece);
    }

    public boolean isEmpty()
    {
        return pieces.isEmpty();
    }

    public PiecesContainer build()
    {
        return new PiecesContainer(pieces);
    }
}

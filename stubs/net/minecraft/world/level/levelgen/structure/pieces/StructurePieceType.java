// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** A kind of structure piece: loads a saved piece of that kind. */
public interface StructurePieceType
{
    StructurePiece load(StructurePieceSerializationContext context, CompoundTag tag);
}

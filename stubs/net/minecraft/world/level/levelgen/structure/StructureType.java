// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A kind of structure: the codec that reads its structure data files. */
public interface StructureType<S extends Structure>
{
    MapCodec<S> codec();
}

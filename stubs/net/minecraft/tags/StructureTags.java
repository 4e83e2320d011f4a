// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Structure tags; the stand-in registers no village structure, so VILLAGE has no members. */
public final class StructureTags
{
    public static final TagKey<Structure> VILLAGE = TagKey.of(Registries.STRUCTURE, "village", structure -> false);

    private StructureTags()
    {
    }
}

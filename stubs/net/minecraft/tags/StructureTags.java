// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Structure tags: VILLAGE holds the vanilla villages (minecraft:village_plains, _desert, _savanna, _snowy, _taiga) registered. */
public final class StructureTags
{
    public static final TagKey<Structure> VILLAGE = TagKey.of(Registries.STRUCTURE, "village", structure ->
            BuiltInRegistries.STRUCTURE.getResourceKey(structure).map(key -> key.identifier().getNamespace().equals("minecraft")
                    && List.of("village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga").contains(key.identifier().getPath())).orElse(false));

    private StructureTags()
    {
    }
}

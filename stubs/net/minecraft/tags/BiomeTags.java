// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/** Biome tags over the stand-in's biomes: plains is an overworld biome that has plains villages, nether wastes a nether biome, the end an end biome. */
public final class BiomeTags
{
    public static final TagKey<Biome> IS_OVERWORLD = tag("is_overworld", Biomes.PLAINS);
    public static final TagKey<Biome> IS_NETHER = tag("is_nether", Biomes.NETHER_WASTES);
    public static final TagKey<Biome> IS_END = tag("is_end", Biomes.THE_END);
    public static final TagKey<Biome> IS_OCEAN = tag("is_ocean");
    public static final TagKey<Biome> IS_DEEP_OCEAN = tag("is_deep_ocean");
    public static final TagKey<Biome> IS_RIVER = tag("is_river");
    public static final TagKey<Biome> IS_BEACH = tag("is_beach");
    public static final TagKey<Biome> IS_FOREST = tag("is_forest");
    public static final TagKey<Biome> IS_TAIGA = tag("is_taiga");
    public static final TagKey<Biome> IS_JUNGLE = tag("is_jungle");
    public static final TagKey<Biome> IS_SAVANNA = tag("is_savanna");
    public static final TagKey<Biome> IS_BADLANDS = tag("is_badlands");
    public static final TagKey<Biome> IS_MOUNTAIN = tag("is_mountain");
    public static final TagKey<Biome> IS_HILL = tag("is_hill");
    public static final TagKey<Biome> HAS_VILLAGE_DESERT = tag("has_structure/village_desert");
    public static final TagKey<Biome> HAS_VILLAGE_PLAINS = tag("has_structure/village_plains", Biomes.PLAINS);
    public static final TagKey<Biome> HAS_VILLAGE_SAVANNA = tag("has_structure/village_savanna");
    public static final TagKey<Biome> HAS_VILLAGE_SNOWY = tag("has_structure/village_snowy");
    public static final TagKey<Biome> HAS_VILLAGE_TAIGA = tag("has_structure/village_taiga");

    private static final List<TagKey<Biome>> ALL = List.of(IS_OVERWORLD, IS_NETHER, IS_END, IS_OCEAN, IS_DEEP_OCEAN, IS_RIVER, IS_BEACH,
            IS_FOREST, IS_TAIGA, IS_JUNGLE, IS_SAVANNA, IS_BADLANDS, IS_MOUNTAIN, IS_HILL, HAS_VILLAGE_DESERT, HAS_VILLAGE_PLAINS,
            HAS_VILLAGE_SAVANNA, HAS_VILLAGE_SNOWY, HAS_VILLAGE_TAIGA);

    private BiomeTags()
    {
    }

    /** Stand-in host: the registered biomes in the tag with this id (none for an unknown tag), as data files name tags. */
    public static List<Holder.Reference<Biome>> members(Identifier tagId)
    {
        return ALL.stream().filter(tag -> tag.location().equals(tagId)).findFirst()
                .map(tag -> BuiltInRegistries.BIOME.listElements().filter(holder -> holder.is(tag)).toList())
                .orElse(List.of());
    }

    @SafeVarargs
    private static TagKey<Biome> tag(String path, ResourceKey<Biome>... members)
    {
        Set<ResourceKey<Biome>> keys = Set.of(members);
        return TagKey.of(Registries.BIOME, path, biome -> BuiltInRegistries.BIOME.getResourceKey(biome).filter(keys::contains).isPresent());
    }
}

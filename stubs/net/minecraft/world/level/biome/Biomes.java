// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The stand-in's biomes, one a dimension: plains, nether wastes and the end; they are registered when this class is first used. */
public final class Biomes
{
    public static final ResourceKey<Biome> PLAINS = register("plains");
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes");
    public static final ResourceKey<Biome> THE_END = register("the_end");

    private Biomes()
    {
    }

    private static ResourceKey<Biome> register(String name)
    {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.BIOME.register(id, new Biome(new BiomeGenerationSettings()));
        return ResourceKey.create(Registries.BIOME, id);
    }
}

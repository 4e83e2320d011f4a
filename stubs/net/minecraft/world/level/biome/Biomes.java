// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The stand-in world has one biome, plains; it is registered when this class is first used. */
public final class Biomes
{
    public static final ResourceKey<Biome> PLAINS = register("plains");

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

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The game's static registries; the vanilla entries are filled in when a registry is first read. */
public final class BuiltInRegistries
{
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new LinkedHashMap<>();
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air", () -> Blocks.AIR);
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air", () -> Items.AIR);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null, null);

    private BuiltInRegistries()
    {
    }

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key, String defaultId, java.util.function.Supplier<?> bootstrap)
    {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId), bootstrap);
        BY_KEY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key)
    {
        Registry<T> registry = (Registry<T>) BY_KEY.get(key);
        if (registry == null)
        {
            throw new IllegalArgumentException("Unknown registry " + key);
        }
        return registry;
    }

    public static Iterable<Registry<?>> all()
    {
        return BY_KEY.values();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** The id of an entry together with the id of its registry; interned. */
public final class ResourceKey<T>
{
    /**
     * Entries here are held strongly and never released, unlike Minecraft, whose interning map
     * holds its keys only by weak reference.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier)
    {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id)
    {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.identifier + " / " + id, key -> new ResourceKey<>(registry.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id)
    {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + id, key -> new ResourceKey<>(root, id));
    }

    public Identifier identifier()
    {
        return identifier;
    }

    public Identifier registry()
    {
        return registryName;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry)
    {
        return registryName.equals(registry.identifier());
    }

    @Override
    public String toString()
    {
        return "ResourceKey[" + registryName + " / " + identifier + "]";
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by id, in registration order; a registry with a default id answers unknown ids with that entry. */
public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T>
{
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Supplier<?> bootstrap;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new java.util.IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Supplier<?> bootstrap)
    {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    public ResourceKey<? extends Registry<T>> key()
    {
        return key;
    }

    private void bootstrap()
    {
        if (bootstrap != null)
        {
            bootstrap.get();
        }
    }

    /**
     * Entries are accepted at any time here; the game's registries reject new entries once they
     * are frozen after bootstrap.
     */
    public synchronized <V extends T> V register(Identifier id, V value)
    {
        if (byId.containsKey(id))
        {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public T getValue(Identifier id)
    {
        bootstrap();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public T getValue(ResourceKey<T> id)
    {
        return getValue(id.identifier());
    }

    public Identifier getKey(T value)
    {
        bootstrap();
        Identifier id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    public Optional<ResourceKey<T>> getResourceKey(T value)
    {
        return Optional.ofNullable(byValue.get(value)).map(id -> ResourceKey.create(key, id));
    }

    public boolean containsKey(Identifier id)
    {
        bootstrap();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet()
    {
        bootstrap();
        // Hands out the map's own key set, so removing from it drops ids from byId; the game's
        // registries return an unmodifiable view.
        return byId.keySet();
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> entry)
    {
        return get(entry.identifier());
    }

    public Optional<Holder.Reference<T>> get(Identifier id)
    {
        bootstrap();
        T value = byId.get(id);
        // Each call builds a new Reference, so two lookups of one id give holders that are not
        // equal; the game keeps one reference per entry.
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(ResourceKey.create(key, id), value));
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entry)
    {
        return get(entry).orElseThrow(() -> new IllegalStateException("Missing key in " + key.identifier() + ": " + entry.identifier()));
    }

    public Holder<T> wrapAsHolder(T value)
    {
        Identifier id = byValue.get(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    public Stream<Holder.Reference<T>> listElements()
    {
        bootstrap();
        return byId.entrySet().stream().map(entry -> new Holder.Reference<>(ResourceKey.create(key, entry.getKey()), entry.getValue()));
    }

    public Stream<ResourceKey<T>> listElementIds()
    {
        return listElements().map(Holder.Reference::key);
    }

    public Stream<T> stream()
    {
        bootstrap();
        return byId.values().stream();
    }

    @Override
    public java.util.Iterator<T> iterator()
    {
        return stream().iterator();
    }
}

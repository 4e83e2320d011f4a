// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** A set of registries by registry key. */
public interface RegistryAccess extends HolderLookup.Provider
{
    RegistryAccess EMPTY = new ImmutableRegistryAccess(List.of());

    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey)
    {
        return this.<E>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
    }

    Stream<Registry<?>> registries();

    class ImmutableRegistryAccess implements RegistryAccess
    {
        private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(Iterable<? extends Registry<?>> registries)
        {
            // A registry whose key repeats replaces the earlier one here; Minecraft's unmodifiable
            // map rejects the duplicate.
            registries.forEach(registry -> this.registries.put(registry.key(), registry));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey)
        {
            return Optional.ofNullable((Registry<E>) registries.get(registryKey));
        }

        @Override
        public Stream<Registry<?>> registries()
        {
            return registries.values().stream();
        }
    }
}

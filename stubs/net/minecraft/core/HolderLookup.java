// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Entries of one registry by key. */
public interface HolderLookup<T>
{
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Stream<Holder.Reference<T>> listElements();

    default Stream<ResourceKey<T>> listElementIds()
    {
        return listElements().map(Holder.Reference::key);
    }

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key)
    {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface RegistryLookup<T> extends HolderLookup<T>
    {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    /** The registries a world knows, by registry key. */
    interface Provider
    {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey)
        {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.identifier() + " not found"));
        }

        /** Ops for codecs that may refer to registry entries; the stand-in's codecs look entries up directly. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops)
        {
            return ops;
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T>
{
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key)
    {
        return unwrapKey().filter(key::equals).isPresent();
    }

    default boolean is(Identifier id)
    {
        return unwrapKey().filter(key -> key.identifier().equals(id)).isPresent();
    }

    default boolean is(TagKey<T> tag)
    {
        return tag.contains(value());
    }

    static <T> Holder<T> direct(T value)
    {
        // A direct holder here is a keyless Reference, so is(TagKey) can be true; the game's
        // direct holders belong to no tag.
        return new Reference<>(null, value);
    }

    final class Reference<T> implements Holder<T>
    {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public T value()
        {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey()
        {
            return Optional.ofNullable(key);
        }

        public ResourceKey<T> key()
        {
            return key;
        }

        @Override
        public String toString()
        {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A tag; the stand-in host decides membership with a rule over the entry instead of tag data files. */
public final class TagKey<T>
{
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Predicate<T> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Predicate<T> members)
    {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location)
    {
        return new TagKey<>(registry, location, value -> false);
    }

    public static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String path, Predicate<T> members)
    {
        return new TagKey<>(registry, Identifier.withDefaultNamespace(path), members);
    }

    public boolean contains(T value)
    {
        return members.test(value);
    }

    public Identifier location()
    {
        return location;
    }

    public ResourceKey<? extends Registry<T>> registry()
    {
        return registry;
    }

    @Override
    public String toString()
    {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}

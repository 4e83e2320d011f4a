// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A tag; the stand-in host decides membership with a rule over the entry instead of tag data files. */
public final class TagKey<T>
{
    /** The tag constants of BiomeTags, BlockTags and StructureTags, by registry and id. */
    private static final Map<String, TagKey<?>> KNOWN = new HashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    private final Predicate<T> members;

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location, Predicate<T> members)
    {
        this.registry = registry;
        this.location = location;
        this.members = members;
    }

    /** A tag named by id has the members of the tag constant with that id; an unknown tag has none. */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location)
    {
        // the constants are added to KNOWN as their classes load
        List.of(BiomeTags.IS_OVERWORLD, BlockTags.LEAVES, StructureTags.VILLAGE);
        TagKey<T> known = (TagKey<T>) KNOWN.get(registry.identifier() + " / " + location);
        return new TagKey<>(registry, location, known == null ? value -> false : known.members);
    }

    public static <T> TagKey<T> of(ResourceKey<? extends Registry<T>> registry, String path, Predicate<T> members)
    {
        TagKey<T> tag = new TagKey<>(registry, Identifier.withDefaultNamespace(path), members);
        KNOWN.put(registry.identifier() + " / " + tag.location, tag);
        return tag;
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

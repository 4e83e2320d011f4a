// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** A fixed list of holders (a tag is resolved to its members when the set is made). */
public interface HolderSet<T> extends Iterable<Holder<T>>
{
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    @Override
    default Iterator<Holder<T>> iterator()
    {
        return stream().iterator();
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders)
    {
        List<Holder<T>> copy = List.copyOf(holders);
        return new HolderSet<>()
        {
            @Override
            public Stream<Holder<T>> stream()
            {
                return copy.stream();
            }

            @Override
            public int size()
            {
                return copy.size();
            }

            @Override
            public boolean contains(Holder<T> holder)
            {
                return copy.stream().anyMatch(member -> member.value() == holder.value());
            }

            @Override
            public String toString()
            {
                return "HolderSet" + copy;
            }
        };
    }
}

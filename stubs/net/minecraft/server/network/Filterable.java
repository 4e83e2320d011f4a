// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A raw value with an optional filtered form. */
public record Filterable<T>(T raw, Optional<T> filtered)
{
    public static <T> Filterable<T> passThrough(T value)
    {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean filter)
    {
        return filter ? filtered.orElse(raw) : raw;
    }
}

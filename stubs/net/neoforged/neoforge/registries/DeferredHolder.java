// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class DeferredHolder<R, T extends R> implements Supplier<T>
{
    private final Identifier id;
    private T value;

    protected DeferredHolder(Identifier id)
    {
        this.id = id;
    }

    public Identifier getId()
    {
        return id;
    }

    void bind(T value)
    {
        this.value = value;
    }

    public boolean isBound()
    {
        return value != null;
    }

    @Override
    public T get()
    {
        if (value == null)
        {
            throw new NullPointerException("Trying to access unbound value: " + id);
        }
        return value;
    }

    public T value()
    {
        return get();
    }
}

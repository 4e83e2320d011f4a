// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Properties are compared by identity here; Minecraft's are equal when name and value class match.
 */
public abstract class Property<T extends Comparable<T>>
{
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass)
    {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName()
    {
        return name;
    }

    public Class<T> getValueClass()
    {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text)
    {
        return getPossibleValues().stream().filter(value -> getName(value).equals(text)).findFirst();
    }

    @Override
    public String toString()
    {
        return name;
    }
}

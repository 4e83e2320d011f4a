// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T>
{
    private final List<T> values;

    /**
     * Duplicate serialized names are accepted here, whereas Minecraft's constructor throws on
     * them.
     */
    private EnumProperty(String name, Class<T> type, List<T> values)
    {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type)
    {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, T... values)
    {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    @Override
    public List<T> getPossibleValues()
    {
        return values;
    }

    @Override
    public String getName(T value)
    {
        return value.getSerializedName();
    }
}

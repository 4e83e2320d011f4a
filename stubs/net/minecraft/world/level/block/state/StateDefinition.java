// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of one block; states are interned, so equal states are the same instance. */
public final class StateDefinition<O, S extends BlockState>
{
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties)
    {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    public Collection<Property<?>> getProperties()
    {
        return properties;
    }

    public Property<?> getProperty(String name)
    {
        return properties.stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public S any()
    {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties)
        {
            values.put(property, property.getPossibleValues().get(0));
        }
        return (S) state(values);
    }

    BlockState state(Map<Property<?>, Comparable<?>> values)
    {
        // States are made on first request and cached by their value map; Minecraft builds every
        // state when the definition is created.
        return states.computeIfAbsent(Map.copyOf(values), key -> new BlockState((net.minecraft.world.level.block.Block) owner, new LinkedHashMap<>(values), this));
    }

    public static final class Builder<O, S extends BlockState>
    {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner)
        {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added)
        {
            for (Property<?> property : added)
            {
                // Only duplicate names are checked; Minecraft also rejects malformed names and
                // properties with fewer than two values.
                if (properties.stream().anyMatch(existing -> existing.getName().equals(property.getName())))
                {
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                }
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create()
        {
            return new StateDefinition<>(owner, properties);
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

/** One interned combination of a block and its property values. */
public final class BlockState
{
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<?, ?> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition)
    {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock()
    {
        return block;
    }

    public boolean is(Block other)
    {
        return block == other;
    }

    public boolean is(TagKey<Block> tag)
    {
        return tag.contains(block);
    }

    public boolean isAir()
    {
        return block.properties().isAir;
    }

    public boolean canBeReplaced()
    {
        return block.properties().replaceable;
    }

    public boolean blocksMotion()
    {
        return block.properties().hasCollision && !block.properties().liquid;
    }

    public boolean isSolid()
    {
        return blocksMotion();
    }

    public boolean hasBlockEntity()
    {
        return block instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public Collection<Property<?>> getProperties()
    {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property)
    {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property)
    {
        Comparable<?> value = values.get(property);
        if (value == null)
        {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property)
    {
        return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value)
    {
        if (!values.containsKey(property))
        {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (!property.getPossibleValues().contains(value))
        {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value)
    {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    /** Turns every direction-, axis- or 16-step rotation property of the state. */
    public BlockState rotate(Rotation rotation)
    {
        BlockState state = this;
        for (Property<?> property : values.keySet())
        {
            Comparable<?> value = values.get(property);
            if (value instanceof Direction direction)
            {
                state = state.withRaw(property, rotation.rotate(direction));
            }
            else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90))
            {
                state = state.withRaw(property, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
            else if (property.getName().equals("rotation") && value instanceof Integer step)
            {
                state = state.withRaw(property, rotation.rotate(step, 16));
            }
        }
        return state;
    }

    public BlockState mirror(Mirror mirror)
    {
        BlockState state = this;
        for (Property<?> property : values.keySet())
        {
            Comparable<?> value = values.get(property);
            if (value instanceof Direction direction)
            {
                state = state.withRaw(property, mirror.mirror(direction));
            }
            else if (property.getName().equals("rotation") && value instanceof Integer step)
            {
                state = state.withRaw(property, mirror.mirror(step, 16));
            }
        }
        return state;
    }

    private BlockState withRaw(Property<?> property, Comparable<?> value)
    {
        if (!property.getPossibleValues().contains(value))
        {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    @Override
    public String toString()
    {
        String id = "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
        if (values.isEmpty())
        {
            return id;
        }
        return id + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + name(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value)
    {
        return property.getName((T) value);
    }
}

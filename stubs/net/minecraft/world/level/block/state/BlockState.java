// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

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
        // Here motion blocking and solidity rest only on the collision and liquid flags; Minecraft
        // works solidity out from the collision shape's size or forced flags, so partial blocks
        // can differ.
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

    public BlockState rotate(Rotation rotation)
    {
        return block.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror)
    {
        return block.mirror(this, mirror);
    }

    /**
     * Turns every direction- or axis-valued property and the 16-step "rotation", and moves the
     * values of the side properties (north, east, south, west) to the sides they turn to.
     */
    BlockState turnProperties(Rotation rotation)
    {
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet())
        {
            Property<?> property = entry.getKey();
            Comparable<?> value = entry.getValue();
            Direction side = Direction.byName(property.getName());
            if (side != null && side.isHorizontal())
            {
                put(changed, definition.getProperty(rotation.rotate(side).getName()), value);
            }
            else if (value instanceof Direction direction)
            {
                put(changed, property, rotation.rotate(direction));
            }
            else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90))
            {
                put(changed, property, axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
            else if (property.getName().equals("rotation") && value instanceof Integer step)
            {
                put(changed, property, rotation.rotate(step, 16));
            }
        }
        return definition.state(changed);
    }

    /** Mirrors direction-valued properties, the side properties and the 16-step "rotation". */
    BlockState mirrorProperties(Mirror mirror)
    {
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet())
        {
            Property<?> property = entry.getKey();
            Comparable<?> value = entry.getValue();
            Direction side = Direction.byName(property.getName());
            if (side != null && side.isHorizontal())
            {
                put(changed, definition.getProperty(mirror.mirror(side).getName()), value);
            }
            else if (value instanceof Direction direction)
            {
                put(changed, property, mirror.mirror(direction));
            }
            else if (property.getName().equals("rotation") && value instanceof Integer step)
            {
                put(changed, property, mirror.mirror(step, 16));
            }
        }
        return definition.state(changed);
    }

    private static void put(Map<Property<?>, Comparable<?>> changed, Property<?> property, Comparable<?> value)
    {
        if (property != null && property.getPossibleValues().contains(value))
        {
            changed.put(property, value);
        }
    }

    public FluidState getFluidState()
    {
        return block.getFluidState(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos)
    {
        return block.getShape(this, level, pos);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos)
    {
        return block.getCollisionShape(this, level, pos);
    }

    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos)
    {
        return block.getBlockSupportShape(this, level, pos);
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction)
    {
        return Block.isFaceFull(getBlockSupportShape(level, pos), direction);
    }

    /** Runs the block's scheduled tick. */
    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random)
    {
        block.tick(this, level, pos, random);
    }

    /** Tells the block that the block at a neighbouring position changed. */
    public void handleNeighborChanged(net.minecraft.world.level.Level level, BlockPos pos, Block neighborBlock, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston)
    {
        block.neighborChanged(this, level, pos, neighborBlock, orientation, movedByPiston);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        return block.updateShape(this, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos)
    {
        return block.canSurvive(this, level, pos);
    }

    public boolean isSignalSource()
    {
        return block.isSignalSource(this);
    }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction direction)
    {
        return block.isFlammable(this, level, pos, direction);
    }

    public boolean canOcclude()
    {
        return block.properties().canOcclude;
    }

    public RenderShape getRenderShape()
    {
        return block.getRenderShape(this);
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

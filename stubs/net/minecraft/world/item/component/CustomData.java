// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A free compound tag on a stack; the tag is never shared with callers. */
public final class CustomData
{
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = Codec.of(CustomData::encode, CustomData::decode, "CustomData");

    private final CompoundTag tag;

    private CustomData(CompoundTag tag)
    {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag)
    {
        return new CustomData(tag.copy());
    }

    /** Copies the stack's data, lets the action change the copy and stores it back; an empty result removes the component. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> action)
    {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        action.accept(copy);
        if (copy.isEmpty())
        {
            stack.remove(type);
        }
        else
        {
            stack.set(type, new CustomData(copy));
        }
    }

    public boolean contains(String key)
    {
        return tag.contains(key);
    }

    public boolean isEmpty()
    {
        return tag.isEmpty();
    }

    public CompoundTag copyTag()
    {
        return tag.copy();
    }

    private static <T> T encode(DynamicOps<T> ops, CustomData data)
    {
        return CompoundTag.CODEC.encodeStart(ops, data.tag).getOrThrow();
    }

    private static <T> DataResult<CustomData> decode(DynamicOps<T> ops, T input)
    {
        return CompoundTag.CODEC.parse(ops, input).map(CustomData::new);
    }

    @Override
    public boolean equals(Object other)
    {
        return this == other || other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode()
    {
        return tag.hashCode();
    }

    @Override
    public String toString()
    {
        return tag.toString();
    }
}

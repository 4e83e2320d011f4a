// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import com.mojang.serialization.MapCodec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The stand-in's way for vanilla block entities to keep saved data they have no fields for. */
final class RawData
{
    private static final MapCodec<CompoundTag> WHOLE_TAG = new MapCodec<>()
    {
        @Override
        public <V> DataResult<CompoundTag> decode(DynamicOps<V> ops, Map<String, V> input)
        {
            CompoundTag tag = new CompoundTag();
            input.forEach((key, value) ->
            {
                if (value instanceof Tag element)
                {
                    tag.put(key, element.copy());
                }
            });
            return DataResult.success(tag);
        }

        @Override
        public <V> DataResult<Map<String, V>> encode(CompoundTag input, DynamicOps<V> ops, Map<String, V> prefix)
        {
            return DataResult.error(() -> "Written as tags");
        }
    };

    private RawData()
    {
    }

    /** All of the input but the type id and the position. */
    static CompoundTag read(ValueInput input)
    {
        CompoundTag data = input.read(WHOLE_TAG).orElseGet(CompoundTag::new);
        for (String key : new String[] {"id", "x", "y", "z"})
        {
            data.remove(key);
        }
        return data;
    }

    static void write(ValueOutput output, CompoundTag data)
    {
        if (output instanceof TagValueOutput tagOutput)
        {
            data.keySet().forEach(key -> tagOutput.buildResult().put(key, data.get(key).copy()));
        }
    }
}

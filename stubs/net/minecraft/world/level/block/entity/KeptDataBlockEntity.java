// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A vanilla block entity of the stand-in that keeps the saved data it has no fields for and writes it back. */
abstract class KeptDataBlockEntity extends BlockEntity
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

    protected CompoundTag data = new CompoundTag();

    protected KeptDataBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input)
    {
        data = read(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output)
    {
        write(output, data);
    }

    /** All of the input but the type id and the position. */
    private static CompoundTag read(ValueInput input)
    {
        CompoundTag data = input.read(WHOLE_TAG).orElseGet(CompoundTag::new);
        for (String key : new String[] {"id", "x", "y", "z"})
        {
            data.remove(key);
        }
        return data;
    }

    private static void write(ValueOutput output, CompoundTag data)
    {
        if (output instanceof TagValueOutput tagOutput)
        {
            data.keySet().forEach(key -> tagOutput.buildResult().put(key, data.get(key).copy()));
        }
    }
}

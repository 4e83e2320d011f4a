// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** DynamicOps over NBT tags; booleans are bytes. */
public final class NbtOps implements DynamicOps<Tag>
{
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps()
    {
    }

    @Override
    public Tag empty()
    {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value)
    {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number value)
    {
        if (value instanceof Integer number)
        {
            return new IntTag(number);
        }
        if (value instanceof Long number)
        {
            return new LongTag(number);
        }
        if (value instanceof Short number)
        {
            return new ShortTag(number);
        }
        if (value instanceof Byte number)
        {
            return new ByteTag(number);
        }
        if (value instanceof Float number)
        {
            return new FloatTag(number);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value)
    {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createList(Stream<Tag> values)
    {
        // The stub always returns a list tag, whereas the host's NbtOps packs a stream made only
        // of byte, int or long tags into the matching array tag.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values)
    {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input)
    {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input)
    {
        return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input)
    {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input)
    {
        // Only list tags stream here; the host's NbtOps also streams byte, int and long array
        // tags, so those give an error in this stub but succeed in the host.
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMapValues(Tag input)
    {
        if (!(input instanceof CompoundTag compound))
        {
            return DataResult.error(() -> "Not a compound: " + input);
        }
        Map<String, Tag> values = new LinkedHashMap<>();
        compound.keySet().forEach(key -> values.put(key, compound.get(key)));
        return DataResult.success(values);
    }

    @Override
    public String toString()
    {
        return "NBT";
    }
}

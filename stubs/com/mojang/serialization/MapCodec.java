// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes a value as some of the entries of a map. */
public abstract class MapCodec<A>
{
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds this value's entries to the prefix and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    /** The codec of a whole map holding these entries; other keys are ignored when read. */
    public Codec<A> codec()
    {
        MapCodec<A> mapCodec = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input)
            {
                return mapCodec.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input)
            {
                return ops.getMapValues(input).flatMap(map -> mapCodec.decode(ops, map));
            }
        };
    }

    /** Reads as the given value and writes nothing. */
    public static <A> MapCodec<A> unit(A value)
    {
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                return DataResult.success(value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix)
            {
                return DataResult.success(prefix);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter)
    {
        return RecordCodecBuilder.of(getter, this);
    }
}

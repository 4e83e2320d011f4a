// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Turns a value into a serialized tree of any DynamicOps and back. */
public interface Codec<A>
{
    Codec<String> STRING = of(DynamicOps::createString, DynamicOps::getStringValue, "String");
    Codec<Integer> INT = of(DynamicOps::createNumeric, Codec::parseInt, "Int");
    Codec<Boolean> BOOL = of(DynamicOps::createBoolean, DynamicOps::getBooleanValue, "Bool");
    Codec<Double> DOUBLE = of(DynamicOps::createNumeric, Codec::parseDouble, "Double");

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A codec from an encoding and a decoding function. */
    static <A> Codec<A> of(Encode<A> encode, Decode<A> decode, String name)
    {
        return new Codec<>()
        {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input)
            {
                return input == null ? DataResult.error(() -> "Cannot encode null as " + name) : DataResult.success(encode.encode(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input)
            {
                return decode.decode(ops, input);
            }

            @Override
            public String toString()
            {
                return name;
            }
        };
    }

    default Codec<List<A>> listOf()
    {
        Codec<A> element = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input)
            {
                List<T> encoded = new ArrayList<>();
                for (A value : input)
                {
                    DataResult<T> result = element.encodeStart(ops, value);
                    if (result.isError())
                    {
                        // Stops at the first element that fails and returns only that element's
                        // message, with no partial list, whereas DataFixerUpper's list codec still
                        // adds the remaining elements and keeps what it built as a partial result
                        // next to the error.
                        return DataResult.error(() -> result.errorMessage().orElse(""));
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input)
            {
                return ops.getStream(input).flatMap(stream ->
                {
                    List<A> values = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator)
                    {
                        DataResult<A> result = element.parse(ops, item);
                        if (result.isError())
                        {
                            // Returns the first failing element's error alone and drops the
                            // elements already decoded, whereas DataFixerUpper's list codec
                            // decodes every element and gives an error that still carries a
                            // partial list of the ones that succeeded.
                            return DataResult.error(() -> result.errorMessage().orElse(""));
                        }
                        values.add(result.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(values));
                });
            }

            @Override
            public String toString()
            {
                return "List[" + element + "]";
            }
        };
    }

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name)
    {
        Codec<A> codec = this;
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                T value = input.get(name);
                if (value == null)
                {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix)
            {
                return codec.encodeStart(ops, input).map(value ->
                {
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }

    /** A field that may be missing; missing reads as the default, and the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue)
    {
        Codec<A> codec = this;
        return new MapCodec<>()
        {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                T value = input.get(name);
                return value == null ? DataResult.success(defaultValue) : codec.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix)
            {
                if (Objects.equals(input, defaultValue))
                {
                    return DataResult.success(prefix);
                }
                return codec.encodeStart(ops, input).map(value ->
                {
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }

    /** The same tree read and written through a mapping to another type and back. */
    default <S> Codec<S> xmap(java.util.function.Function<? super A, ? extends S> to, java.util.function.Function<? super S, ? extends A> from)
    {
        Codec<A> codec = this;
        return new Codec<>()
        {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input)
            {
                return codec.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input)
            {
                return codec.parse(ops, input).map(to);
            }

            @Override
            public String toString()
            {
                return codec + "[xmapped]";
            }
        };
    }

    private static <T> DataResult<Integer> parseInt(DynamicOps<T> ops, T input)
    {
        return ops.getNumberValue(input).map(Number::intValue);
    }

    private static <T> DataResult<Double> parseDouble(DynamicOps<T> ops, T input)
    {
        return ops.getNumberValue(input).map(Number::doubleValue);
    }

    @FunctionalInterface
    interface Encode<A>
    {
        <T> T encode(DynamicOps<T> ops, A input);
    }

    @FunctionalInterface
    interface Decode<A>
    {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }
}

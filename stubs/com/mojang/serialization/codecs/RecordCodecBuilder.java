// Stand-in for the host (DataFixerUpper), not served by any registry here: only the members this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O (its map codec and its getter), or, once applied, the whole record. */
public final class RecordCodecBuilder<O, F>
{
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec)
    {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec)
    {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder)
    {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return record.codec;
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder)
    {
        return mapCodec(builder).codec();
    }

    @SafeVarargs
    private static <O> RecordCodecBuilder<O, O> record(Decoder<O> decoder, RecordCodecBuilder<O, ?>... fields)
    {
        return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>()
        {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input)
            {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++)
                {
                    DataResult<?> result = fields[i].codec.decode(ops, input);
                    // Decoding here stops at the first field that fails and keeps only that
                    // field's message, while DataFixerUpper's builder goes on through the other
                    // fields and joins their messages.
                    if (result.isError())
                    {
                        return DataResult.error(() -> result.errorMessage().orElse(""));
                    }
                    values[i] = result.getOrThrow();
                }
                return DataResult.success(decoder.construct(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix)
            {
                DataResult<Map<String, T>> result = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields)
                {
                    result = result.flatMap(map -> field.encodeField(input, ops, map));
                }
                return result;
            }
        });
    }

    private <T> DataResult<Map<String, T>> encodeField(O input, DynamicOps<T> ops, Map<String, T> prefix)
    {
        return codec.encode(getter.apply(input), ops, prefix);
    }

    @FunctionalInterface
    private interface Decoder<O>
    {
        O construct(Object[] values);
    }

    @FunctionalInterface
    public interface Function3<A, B, C, R>
    {
        R apply(A a, B b, C c);
    }

    @FunctionalInterface
    public interface Function4<A, B, C, D, R>
    {
        R apply(A a, B b, C c, D d);
    }

    /** Groups the fields of a record O. */
    public static final class Instance<O>
    {
        private Instance()
        {
        }

        /**
         * This stub groups at most four fields, where DataFixerUpper's Instance.group takes up to
         * sixteen.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1)
        {
            return new P1<>(f1);
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2)
        {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3)
        {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4)
        {
            return new P4<>(f1, f2, f3, f4);
        }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1)
    {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> constructor)
        {
            return record(values -> constructor.apply((F1) values[0]), f1);
        }
    }

    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2)
    {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor)
        {
            return record(values -> constructor.apply((F1) values[0], (F2) values[1]), f1, f2);
        }
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3)
    {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor)
        {
            return record(values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2]), f1, f2, f3);
        }
    }

    public record P4<O, F1, F2, F3, F4>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4)
    {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> constructor)
        {
            return record(values -> constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3]), f1, f2, f3, f4);
        }
    }
}

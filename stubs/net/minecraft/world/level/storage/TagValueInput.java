// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput over a compound tag; values that fail to decode are reported and read as absent. */
public final class TagValueInput implements ValueInput
{
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input)
    {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input)
    {
        return new TagValueInput(problemReporter, lookup, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec)
    {
        Tag tag = input.get(key);
        if (tag == null)
        {
            return Optional.empty();
        }
        DataResult<T> result = codec.parse(lookup.createSerializationContext(NbtOps.INSTANCE), tag);
        if (result.isError())
        {
            problemReporter.report("Failed to decode value '" + key + "': " + result.errorMessage().orElse(""));
        }
        return result.result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec)
    {
        Map<String, Tag> entries = new LinkedHashMap<>();
        input.keySet().forEach(key -> entries.put(key, input.get(key)));
        DataResult<T> result = codec.decode(lookup.createSerializationContext(NbtOps.INSTANCE), entries);
        if (result.isError())
        {
            problemReporter.report("Failed to decode value: " + result.errorMessage().orElse(""));
        }
        return result.result();
    }

    @Override
    public Optional<ValueInput> child(String key)
    {
        // Minecraft gives the child a problem reporter scoped to this key, but this stub reuses
        // the same reporter, so failures in nested values are not labelled with their path.
        return input.get(key) instanceof CompoundTag compound ? Optional.of(new TagValueInput(problemReporter, lookup, compound)) : Optional.empty();
    }

    @Override
    public ValueInput childOrEmpty(String key)
    {
        return child(key).orElseGet(() -> new TagValueInput(problemReporter, lookup, new CompoundTag()));
    }

    private Optional<Number> number(String key)
    {
        return input.get(key) instanceof NumericTag number ? Optional.of(number.box()) : Optional.empty();
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback)
    {
        return number(key).map(value -> value.byteValue() != 0).orElse(fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback)
    {
        return number(key).map(Number::byteValue).orElse(fallback);
    }

    @Override
    public int getShortOr(String key, short fallback)
    {
        return number(key).map(Number::shortValue).orElse(fallback);
    }

    @Override
    public Optional<Integer> getInt(String key)
    {
        return number(key).map(Number::intValue);
    }

    @Override
    public int getIntOr(String key, int fallback)
    {
        return getInt(key).orElse(fallback);
    }

    @Override
    public Optional<Long> getLong(String key)
    {
        return number(key).map(Number::longValue);
    }

    @Override
    public long getLongOr(String key, long fallback)
    {
        return getLong(key).orElse(fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback)
    {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback)
    {
        return number(key).map(Number::doubleValue).orElse(fallback);
    }

    @Override
    public Optional<String> getString(String key)
    {
        Tag tag = input.get(key);
        return tag == null ? Optional.empty() : tag.asString();
    }

    @Override
    public String getStringOr(String key, String fallback)
    {
        return getString(key).orElse(fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key)
    {
        return input.getIntArray(key);
    }

    @Override
    public HolderLookup.Provider lookup()
    {
        return lookup;
    }

    @Override
    public String toString()
    {
        return "TagValueInput" + input;
    }
}

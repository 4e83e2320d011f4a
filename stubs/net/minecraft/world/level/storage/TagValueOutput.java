// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput that builds a compound tag; values that fail to encode are reported and left out. */
public final class TagValueOutput implements ValueOutput
{
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag output)
    {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problemReporter, HolderLookup.Provider lookup)
    {
        return new TagValueOutput(problemReporter, lookup, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter problemReporter)
    {
        return new TagValueOutput(problemReporter, RegistryAccess.EMPTY, new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value)
    {
        DataResult<Tag> result = codec.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), value);
        if (result.isError())
        {
            problemReporter.report("Failed to encode value '" + key + "': " + result.errorMessage().orElse(""));
            return;
        }
        output.put(key, result.getOrThrow());
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value)
    {
        if (value != null)
        {
            store(key, codec, value);
        }
    }

    @Override
    public void putBoolean(String key, boolean value)
    {
        output.putBoolean(key, value);
    }

    @Override
    public void putByte(String key, byte value)
    {
        output.putByte(key, value);
    }

    @Override
    public void putShort(String key, short value)
    {
        output.putShort(key, value);
    }

    @Override
    public void putInt(String key, int value)
    {
        output.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value)
    {
        output.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value)
    {
        output.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value)
    {
        output.putDouble(key, value);
    }

    @Override
    public void putString(String key, String value)
    {
        output.putString(key, value);
    }

    @Override
    public void putIntArray(String key, int[] value)
    {
        output.putIntArray(key, value);
    }

    @Override
    public ValueOutput child(String key)
    {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        // Minecraft scopes the child's problem reporter to this key, but this stub passes the same
        // reporter, so encoding failures in nested values carry no path.
        return new TagValueOutput(problemReporter, lookup, child);
    }

    @Override
    public void discard(String key)
    {
        output.remove(key);
    }

    @Override
    public boolean isEmpty()
    {
        return output.isEmpty();
    }

    /** The tag written so far (not a copy). */
    public CompoundTag buildResult()
    {
        return output;
    }
}

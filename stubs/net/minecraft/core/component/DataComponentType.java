// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;

/** A kind of value an item stack may carry; persistent ones have a codec and are saved with the stack. */
public final class DataComponentType<T>
{
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec)
    {
        this.codec = codec;
    }

    public static <T> Builder<T> builder()
    {
        return new Builder<>();
    }

    public Codec<T> codec()
    {
        return codec;
    }

    public boolean isTransient()
    {
        return codec == null;
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }

    public static final class Builder<T>
    {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec)
        {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build()
        {
            return new DataComponentType<>(codec);
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.UnaryOperator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;

public final class DataComponents
{
    /** Text is kept as its plain string in the stand-in. */
    private static final Codec<Component> TEXT = Codec.of(DataComponents::encodeText, DataComponents::decodeText, "Component");

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", builder -> builder.persistent(CustomData.CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", builder -> builder.persistent(Codec.INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", builder -> builder.persistent(Codec.INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", builder -> builder.persistent(Codec.INT));
    /**
     * Formatting and styling are dropped on a save-and-load round trip here, while the game's text
     * codec keeps them.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", builder -> builder.persistent(TEXT));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", builder -> builder.persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = register("written_book_content", builder -> builder.persistent(WrittenBookContent.CODEC));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", builder -> builder.persistent(ResolvableProfile.CODEC));

    private DataComponents()
    {
    }

    private static <T> DataComponentType<T> register(String id, UnaryOperator<DataComponentType.Builder<T>> builder)
    {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(Identifier.withDefaultNamespace(id), builder.apply(DataComponentType.builder()).build());
    }

    private static <T> T encodeText(DynamicOps<T> ops, Component text)
    {
        return ops.createString(text.getString());
    }

    private static <T> DataResult<Component> decodeText(DynamicOps<T> ops, T input)
    {
        return ops.getStringValue(input).map(Component::literal);
    }
}

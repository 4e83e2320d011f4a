// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * An item, a count and the stack's components. Saved as {id, count, components}, where components holds the
 * values that differ from the item's defaults under their registry ids; components the stand-in does not know
 * are kept as saved NBT.
 */
public final class ItemStack
{
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::encode, ItemStack::decode, "ItemStack");

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final Map<String, Tag> unknownComponents = new LinkedHashMap<>();

    public ItemStack(Item item)
    {
        this(item, 1);
    }

    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
        if (item != null)
        {
            // A new stack gets only max stack size and, for damageable items, max damage and
            // damage. The game's items also carry other default components, such as rarity, lore
            // and enchantments, so has() on those answers true there but false here.
            item.applyDefaultComponents(this);
        }
    }

    public Item getItem()
    {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other)
    {
        return getItem() == other;
    }

    public boolean isEmpty()
    {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount()
    {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void grow(int amount)
    {
        setCount(count + amount);
    }

    public void shrink(int amount)
    {
        grow(-amount);
    }

    public ItemStack split(int amount)
    {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy()
    {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count)
    {
        if (isEmpty())
        {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        unknownComponents.forEach((key, value) -> copy.unknownComponents.put(key, value.copy()));
        return copy;
    }

    public int getMaxStackSize()
    {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable()
    {
        // Any damageable stack is unstackable here. The game only refuses stacking when the stack
        // is actually damaged.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type)
    {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback)
    {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type)
    {
        return components.containsKey(type);
    }

    /** Sets a component and returns its previous value; null removes it. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value)
    {
        if (value == null)
        {
            return remove(type);
        }
        if (this == EMPTY)
        {
            return null;
        }
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type)
    {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public boolean isDamageableItem()
    {
        // The unbreakable component is not consulted here. In the game, a stack that has it is not
        // damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged()
    {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue()
    {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    /** Clamped to 0..max damage. */
    public void setDamageValue(int damage)
    {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage()
    {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public void enchant(Holder<Enchantment> enchantment, int level)
    {
        ItemEnchantments current = getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        set(DataComponents.ENCHANTMENTS, current.with(enchantment, Math.max(level, current.getLevel(enchantment))));
    }

    public boolean isEnchanted()
    {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public Component getHoverName()
    {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack first, ItemStack second)
    {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second)
    {
        return isSameItem(first, second) && first.components.equals(second.components) && first.unknownComponents.equals(second.unknownComponents);
    }

    public static boolean matches(ItemStack first, ItemStack second)
    {
        return first.isEmpty() && second.isEmpty() || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T encode(DynamicOps<T> ops, ItemStack stack)
    {
        if (stack.isEmpty())
        {
            // Encoding an empty stack throws here. The game's codec returns an error result with
            // this message instead.
            throw new IllegalStateException("Item must not be minecraft:air");
        }
        Map<String, T> map = new LinkedHashMap<>();
        map.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
        map.put("count", ops.createNumeric(stack.count));
        Map<String, T> components = new LinkedHashMap<>();
        stack.components.forEach((type, value) ->
        {
            // Only present values that differ from the item's defaults are written. A default
            // component removed from a stack therefore comes back after a save and load here. The
            // game records such removals under the type id with a leading exclamation mark.
            if (type.codec() != null && !stack.item.isDefaultComponent(type, value))
            {
                components.put(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), (T) ((Codec) type.codec()).encodeStart(ops, value).getOrThrow());
            }
        });
        if (ops instanceof NbtOps)
        {
            stack.unknownComponents.forEach((key, value) -> components.put(key, (T) value.copy()));
        }
        if (!components.isEmpty())
        {
            map.put("components", ops.createMap(components));
        }
        return ops.createMap(map);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input)
    {
        return ops.getMapValues(input).flatMap(map ->
        {
            String id = map.containsKey("id") ? ops.getStringValue(map.get("id")).result().orElse("") : "";
            Identifier itemId = Identifier.tryParse(id);
            if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId))
            {
                return DataResult.error(() -> "Unknown item: " + id);
            }
            // Any count is accepted here. The game's codec rejects counts outside 1 to 99.
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(itemId), count);
            T components = map.get("components");
            if (components != null)
            {
                Map<String, T> values = ops.getMapValues(components).result().orElse(Map.of());
                for (Map.Entry<String, T> entry : values.entrySet())
                {
                    Identifier typeId = Identifier.tryParse(entry.getKey());
                    DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                    if (type != null && type.codec() != null)
                    {
                        DataResult<?> value = type.codec().parse(ops, entry.getValue());
                        if (value.isError())
                        {
                            return DataResult.error(() -> "Bad component " + entry.getKey() + ": " + value.errorMessage().orElse(""));
                        }
                        stack.set((DataComponentType) type, value.getOrThrow());
                    }
                    else if (entry.getValue() instanceof Tag tag)
                    {
                        stack.unknownComponents.put(entry.getKey(), tag.copy());
                    }
                }
            }
            return DataResult.success(stack);
        });
    }

    @Override
    public String toString()
    {
        return getCount() + " " + getItem();
    }
}

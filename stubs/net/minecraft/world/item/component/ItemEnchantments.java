// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/** Enchantments and their levels, saved as {"minecraft:sharpness": 2, ...}. */
public final class ItemEnchantments
{
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    public static final Codec<ItemEnchantments> CODEC = Codec.of(ItemEnchantments::encode, ItemEnchantments::decode, "ItemEnchantments");

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels)
    {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    /** Holders are matched by their key, so a holder from any lookup finds the level. */
    public int getLevel(Holder<Enchantment> enchantment)
    {
        // The game's map finds only the holder object it stores, while this stub also matches
        // another holder that has the same key.
        return find(enchantment).map(levels::get).orElse(0);
    }

    private java.util.Optional<Holder<Enchantment>> find(Holder<Enchantment> enchantment)
    {
        return levels.keySet().stream().filter(holder -> holder == enchantment || holder.unwrapKey().isPresent() && holder.unwrapKey().equals(enchantment.unwrapKey())).findFirst();
    }

    public int size()
    {
        return levels.size();
    }

    public boolean isEmpty()
    {
        return levels.isEmpty();
    }

    public Map<Holder<Enchantment>, Integer> entries()
    {
        return levels;
    }

    /** A copy with the level set; level 0 or less removes the enchantment. */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level)
    {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>(levels);
        find(enchantment).ifPresent(copy::remove);
        if (level <= 0)
        {
            copy.remove(enchantment);
        }
        else
        {
            copy.put(enchantment, Math.min(level, 255));
        }
        return new ItemEnchantments(copy);
    }

    private static <T> T encode(DynamicOps<T> ops, ItemEnchantments enchantments)
    {
        Map<String, T> map = new LinkedHashMap<>();
        enchantments.levels.forEach((holder, level) -> map.put(holder.unwrapKey().map(key -> key.identifier().toString()).orElse("unknown"), ops.createNumeric(level)));
        return ops.createMap(map);
    }

    private static <T> DataResult<ItemEnchantments> decode(DynamicOps<T> ops, T input)
    {
        // Any id that parses gets a fresh holder with a made-up value, an id that does not parse
        // is dropped, and a level that is not a number becomes 1. The game's codec instead
        // resolves ids through the enchantment registry, accepts levels 1 to 255 only, and fails
        // on anything else.
        return ops.getMapValues(input).map(map ->
        {
            Map<Holder<Enchantment>, Integer> levels = new LinkedHashMap<>();
            map.forEach((id, level) ->
            {
                Identifier identifier = Identifier.tryParse(id);
                if (identifier != null)
                {
                    levels.put(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, identifier), Enchantments.standIn(identifier)),
                            ops.getNumberValue(level).result().map(Number::intValue).orElse(1));
                }
            });
            return new ItemEnchantments(levels);
        });
    }

    @Override
    public boolean equals(Object other)
    {
        return this == other || other instanceof ItemEnchantments enchantments && byKey().equals(enchantments.byKey());
    }

    @Override
    public int hashCode()
    {
        return byKey().hashCode();
    }

    private Map<Object, Integer> byKey()
    {
        Map<Object, Integer> byKey = new LinkedHashMap<>();
        levels.forEach((holder, level) -> byKey.put(holder.unwrapKey().<Object>map(key -> key).orElse(holder), level));
        return byKey;
    }

    @Override
    public String toString()
    {
        return "ItemEnchantments{" + levels + "}";
    }
}

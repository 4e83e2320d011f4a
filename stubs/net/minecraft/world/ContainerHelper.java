// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves container slots as an "Items" list of stacks with a Slot byte; empty slots are left out. */
public final class ContainerHelper
{
    private static final Codec<Map<Integer, ItemStack>> SLOTS = Codec.of(ContainerHelper::encode, ContainerHelper::decode, "Items");

    private ContainerHelper()
    {
    }

    public static void saveAllItems(ValueOutput output, List<ItemStack> items)
    {
        saveAllItems(output, items, true);
    }

    public static void saveAllItems(ValueOutput output, List<ItemStack> items, boolean alwaysPutTag)
    {
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isEmpty())
            {
                slots.put(i, items.get(i));
            }
        }
        if (!slots.isEmpty() || alwaysPutTag)
        {
            output.store("Items", SLOTS, slots);
        }
    }

    /** Stacks whose slot is outside the list are dropped. */
    public static void loadAllItems(ValueInput input, List<ItemStack> items)
    {
        input.read("Items", SLOTS).ifPresent(slots -> slots.forEach((slot, stack) ->
        {
            if (slot >= 0 && slot < items.size())
            {
                items.set(slot, stack);
            }
        }));
    }

    private static <T> T encode(DynamicOps<T> ops, Map<Integer, ItemStack> slots)
    {
        List<T> list = new ArrayList<>();
        slots.forEach((slot, stack) ->
        {
            Map<String, T> entry = new LinkedHashMap<>();
            // The byte cast wraps slots past 255 (slot 256 is written as 0), whereas Minecraft's
            // unsigned-byte Slot codec gives an error for them.
            entry.put("Slot", ops.createNumeric((byte) (int) slot));
            ItemStack.CODEC.encodeStart(ops, stack).flatMap(ops::getMapValues).result().ifPresent(entry::putAll);
            list.add(ops.createMap(entry));
        });
        return ops.createList(list.stream());
    }

    private static <T> DataResult<Map<Integer, ItemStack>> decode(DynamicOps<T> ops, T input)
    {
        return ops.getStream(input).map(stream ->
        {
            Map<Integer, ItemStack> slots = new LinkedHashMap<>();
            stream.forEach(element -> ops.getMapValues(element).result().ifPresent(entry ->
            {
                // A missing Slot puts the stack in slot 0 here, whereas Minecraft's codec requires
                // the Slot field and fails to read such an entry.
                int slot = entry.containsKey("Slot") ? ops.getNumberValue(entry.get("Slot")).result().map(number -> number.byteValue() & 255).orElse(0) : 0;
                ItemStack.CODEC.parse(ops, element).result().ifPresent(stack -> slots.put(slot, stack));
            }));
            return slots;
        });
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items
{
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    private Items()
    {
    }

    private static Item register(String id, Item item)
    {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), item);
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item
{
    private final int maxStackSize;

    public Item(Properties properties)
    {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize()
    {
        return maxStackSize;
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties
    {
        int maxStackSize = 64;

        public Properties stacksTo(int size)
        {
            this.maxStackSize = size;
            return this;
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container
{
    private final List<ItemStack> items;

    public SimpleContainer(int size)
    {
        this.items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize()
    {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot)
    {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack)
    {
        // Keeps the stack's count as given, where Minecraft's SimpleContainer cuts it to the
        // container's stack limit.
        items.set(slot, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    public List<ItemStack> getItems()
    {
        return items;
    }

    @Override
    public String toString()
    {
        return items.toString();
    }
}

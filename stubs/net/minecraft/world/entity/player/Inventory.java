// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots; adding fills matching stacks first, then empty slots. */
public class Inventory implements Container
{
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));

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
        items.set(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    /** Moves as much of the stack in as fits, shrinking it; true when all of it went in. */
    public boolean add(ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return false;
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++)
        {
            ItemStack present = items.get(slot);
            if (!present.isEmpty() && present.isStackable() && ItemStack.isSameItemSameComponents(present, stack))
            {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                if (moved > 0)
                {
                    present.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++)
        {
            if (items.get(slot).isEmpty())
            {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container
{
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty()
    {
        for (int i = 0; i < getContainerSize(); i++)
        {
            if (!getItem(i).isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    default ItemStack removeItem(int slot, int amount)
    {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0)
        {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        setItem(slot, stack.isEmpty() ? ItemStack.EMPTY : stack);
        setChanged();
        return taken;
    }

    default ItemStack removeItemNoUpdate(int slot)
    {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    default void clearContent()
    {
        for (int i = 0; i < getContainerSize(); i++)
        {
            setItem(i, ItemStack.EMPTY);
        }
    }

    /**
     * This is an empty default here, where Minecraft's Container leaves it abstract, so changes
     * reach no one unless a class overrides it.
     */
    default void setChanged()
    {
    }
}

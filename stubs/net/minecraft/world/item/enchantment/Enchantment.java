// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment of the data-driven registry; the stand-in keeps its name and highest level. */
public record Enchantment(Component description, int maxLevel)
{
    public int getMaxLevel()
    {
        return maxLevel;
    }
}

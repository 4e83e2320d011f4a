// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

/** A page of the creative inventory; the stand-in draws none. */
public class CreativeModeTab
{
    private final Component displayName;
    private final java.util.List<Item> displayItems = new java.util.ArrayList<>();

    public CreativeModeTab(Component displayName)
    {
        this.displayName = displayName;
    }

    public Component getDisplayName()
    {
        return displayName;
    }

    /** Filled by the host when it posts BuildCreativeModeTabContentsEvent. */
    public java.util.List<Item> getDisplayItems()
    {
        return displayItems;
    }
}

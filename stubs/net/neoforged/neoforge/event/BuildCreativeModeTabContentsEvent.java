// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.event;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per creative tab; accepted items join the tab in that order. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent
{
    private final ResourceKey<CreativeModeTab> tabKey;
    private final CreativeModeTab tab;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey, CreativeModeTab tab)
    {
        this.tabKey = tabKey;
        this.tab = tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey()
    {
        return tabKey;
    }

    public void accept(Item item)
    {
        tab.getDisplayItems().add(item);
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.inventory;

/** An open inventory screen's server side; the stand-in has no client screens to update. */
public abstract class AbstractContainerMenu
{
    public void broadcastChanges()
    {
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A hover text; the stand-in shows no hover, so it keeps nothing. */
public class Tooltip
{
    private Tooltip()
    {
    }

    public static Tooltip create(Component message)
    {
        return new Tooltip();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client;

public class Options
{
    /** Every registered key mapping, in registration order. */
    public KeyMapping[] keyMappings = new KeyMapping[0];
}

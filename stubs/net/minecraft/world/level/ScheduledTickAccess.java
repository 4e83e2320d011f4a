// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

/** What a block's shape update may schedule ticks through; the level owner adds its members. */
public interface ScheduledTickAccess
{
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.redstone;

/** The direction a neighbour update came from; only passed through by the mod's blocks. */
public final class Orientation
{
}

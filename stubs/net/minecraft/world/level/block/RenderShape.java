// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

public enum RenderShape
{
    INVISIBLE,
    MODEL
}

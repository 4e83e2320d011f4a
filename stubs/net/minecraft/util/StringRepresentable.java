// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable
{
    String getSerializedName();
}

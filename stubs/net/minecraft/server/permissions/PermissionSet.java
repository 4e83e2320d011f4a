// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.permissions;

public interface PermissionSet
{
    boolean hasLevel(PermissionLevel level);
}

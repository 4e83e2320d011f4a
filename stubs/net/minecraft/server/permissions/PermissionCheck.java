// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.permissions;

public interface PermissionCheck
{
    boolean check(PermissionSet permissions);

    static PermissionCheck require(PermissionLevel level)
    {
        return permissions -> permissions.hasLevel(level);
    }
}

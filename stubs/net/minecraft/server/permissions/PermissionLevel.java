// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.permissions;

public enum PermissionLevel
{
    ALL,
    MODERATORS,
    GAMEMASTERS,
    ADMINS,
    OWNERS;

    public static PermissionLevel byId(int id)
    {
        return values()[Math.max(0, Math.min(id, values().length - 1))];
    }

    public int id()
    {
        return ordinal();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.permissions;

public record LevelBasedPermissionSet(PermissionLevel level) implements PermissionSet
{
    public static LevelBasedPermissionSet forLevel(PermissionLevel level)
    {
        return new LevelBasedPermissionSet(level);
    }

    @Override
    public boolean hasLevel(PermissionLevel required)
    {
        return level.id() >= required.id();
    }
}

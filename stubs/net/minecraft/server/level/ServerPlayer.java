// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server.level;

import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource
{
    private final MinecraftServer server;
    private PermissionSet permissions;
    private Consumer<Component> chat;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, PermissionLevel permissionLevel, Consumer<Component> chat)
    {
        super(level, name);
        this.server = server;
        this.permissions = LevelBasedPermissionSet.forLevel(permissionLevel);
        this.chat = chat;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    @Override
    public ServerLevel level()
    {
        return (ServerLevel) super.level();
    }

    public PermissionSet permissions()
    {
        return permissions;
    }

    public void setPermissions(PermissionSet permissions)
    {
        this.permissions = permissions;
    }

    @Override
    public void sendSystemMessage(Component message)
    {
        // Hands the message to the consumer given at construction, where Minecraft's player sends
        // it over its network connection.
        chat.accept(message);
    }

    public CommandSourceStack createCommandSourceStack()
    {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(), permissions,
                getPlainTextName(), getName(), server, this);
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack
{
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                              String textName, Component displayName, MinecraftServer server, Entity entity)
    {
        this(source, position, rotation, level, permissions, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, PermissionSet permissions,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent)
    {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput()
    {
        return new CommandSourceStack(source, position, rotation, level, permissions, textName, displayName, server, entity, true);
    }

    /**
     * The broadcastToAdmins flag is ignored here, while in Minecraft a true flag also passes the
     * message on to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins)
    {
        if (!silent)
        {
            source.sendSystemMessage(message.get());
        }
    }

    /**
     * The message is passed on unstyled here, where Minecraft shows a failure in red.
     */
    public void sendFailure(Component message)
    {
        if (!silent)
        {
            source.sendSystemMessage(message);
        }
    }

    public void sendSystemMessage(Component message)
    {
        if (!silent)
        {
            source.sendSystemMessage(message);
        }
    }

    public ServerLevel getLevel()
    {
        return level;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    public Entity getEntity()
    {
        return entity;
    }

    public ServerPlayer getPlayer()
    {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException
    {
        if (entity instanceof ServerPlayer player)
        {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    public boolean isPlayer()
    {
        return entity instanceof ServerPlayer;
    }

    public String getTextName()
    {
        return textName;
    }

    public Component getDisplayName()
    {
        return displayName;
    }

    public Vec3 getPosition()
    {
        return position;
    }

    public Vec2 getRotation()
    {
        return rotation;
    }

    public PermissionSet permissions()
    {
        return permissions;
    }
}

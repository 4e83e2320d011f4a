// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionCheck;
import net.minecraft.server.permissions.PermissionLevel;

/** The server's command dispatcher. */
public class Commands
{
    public static final PermissionCheck LEVEL_ALL = PermissionCheck.require(PermissionLevel.ALL);
    public static final PermissionCheck LEVEL_MODERATORS = PermissionCheck.require(PermissionLevel.MODERATORS);
    public static final PermissionCheck LEVEL_GAMEMASTERS = PermissionCheck.require(PermissionLevel.GAMEMASTERS);
    public static final PermissionCheck LEVEL_ADMINS = PermissionCheck.require(PermissionLevel.ADMINS);
    public static final PermissionCheck LEVEL_OWNERS = PermissionCheck.require(PermissionLevel.OWNERS);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name)
    {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type)
    {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher()
    {
        return dispatcher;
    }

    /** Runs a command line (a leading slash is dropped); a syntax error goes to the source as a failure. */
    public void performPrefixedCommand(CommandSourceStack source, String command)
    {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try
        {
            ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
            dispatcher.execute(parse);
        }
        catch (CommandSyntaxException e)
        {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }
}

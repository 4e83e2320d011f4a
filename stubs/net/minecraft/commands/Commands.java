// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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

    /** The vanilla commands the stand-in offers: "setblock <pos> <block[state]>". */
    public Commands()
    {
        // Registers only setblock; the game's Commands registers the whole vanilla command set
        // here.
        dispatcher.register(literal("setblock").requires(source -> LEVEL_GAMEMASTERS.check(source.permissions()))
                .then(argument("pos", BlockPosArgument.blockPos())
                        .then(argument("block", StringArgumentType.greedyString())
                                .executes(context -> setBlock(context.getSource(), BlockPosArgument.getBlockPos(context, "pos"), StringArgumentType.getString(context, "block"))))));
    }

    /** Sets a block state written as id[property=value,...]; an unknown block or property fails. */
    private static int setBlock(CommandSourceStack source, BlockPos pos, String text)
    {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text.trim() : text.substring(0, bracket).trim());
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id))
        {
            source.sendFailure(Component.literal("Unknown block type '" + text + "'"));
            return 0;
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        String properties = bracket < 0 ? "" : text.substring(bracket + 1, text.lastIndexOf(']') < 0 ? text.length() : text.lastIndexOf(']'));
        for (String pair : properties.split(","))
        {
            String[] parts = pair.split("=", 2);
            if (pair.isBlank())
            {
                continue;
            }
            state = parts.length == 2 ? withValue(state, parts[0].trim(), parts[1].trim()) : null;
            if (state == null)
            {
                source.sendFailure(Component.literal("Unknown property '" + pair + "' of block " + id));
                return 0;
            }
        }
        if (!source.getLevel().setBlock(pos, state, 2))
        {
            source.sendFailure(Component.literal("Could not set the block"));
            return 0;
        }
        source.getLevel().updateNeighborsAt(pos, state.getBlock());
        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, String name, String value)
    {
        for (Property<?> property : state.getProperties())
        {
            if (property.getName().equals(name))
            {
                @SuppressWarnings("unchecked")
                Property<T> typed = (Property<T>) property;
                return typed.getValue(value).map(parsed -> state.setValue(typed, parsed)).orElse(null);
            }
        }
        return null;
    }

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

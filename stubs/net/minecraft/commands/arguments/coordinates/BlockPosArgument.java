// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Three integer coordinates, each absolute or ~relative to the source position. */
public final class BlockPosArgument implements ArgumentType<Coordinates>
{
    private BlockPosArgument()
    {
    }

    public static BlockPosArgument blockPos()
    {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name)
    {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException
    {
        // Takes only absolute or ~ coordinates; Minecraft also accepts ^ local coordinates here.
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        WorldCoordinate.expectSpace(reader);
        WorldCoordinate y = WorldCoordinate.parseInt(reader);
        WorldCoordinate.expectSpace(reader);
        WorldCoordinate z = WorldCoordinate.parseInt(reader);
        return source -> {
            Vec3 origin = source.getPosition();
            return new BlockPos(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
        };
    }
}

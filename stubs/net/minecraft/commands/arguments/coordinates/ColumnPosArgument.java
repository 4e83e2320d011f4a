// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Two integer coordinates x and z, each absolute or ~relative; y is 0. */
public final class ColumnPosArgument implements ArgumentType<Coordinates>
{
    private ColumnPosArgument()
    {
    }

    public static ColumnPosArgument columnPos()
    {
        return new ColumnPosArgument();
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException
    {
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        WorldCoordinate.expectSpace(reader);
        WorldCoordinate z = WorldCoordinate.parseInt(reader);
        return source -> {
            Vec3 origin = source.getPosition();
            return new BlockPos(x.resolve(origin.x), 0, z.resolve(origin.z));
        };
    }
}

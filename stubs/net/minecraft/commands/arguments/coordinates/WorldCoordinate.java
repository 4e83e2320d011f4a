// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** One coordinate: a number, or ~ with an optional offset relative to the source. */
record WorldCoordinate(boolean relative, double value)
{
    static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException
    {
        if (reader.canRead() && reader.peek() == '~')
        {
            reader.skip();
            boolean hasOffset = reader.canRead() && reader.peek() != ' ';
            // The offset after ~ is read as an int here, so ~0.5 fails; Minecraft reads a double.
            return new WorldCoordinate(true, hasOffset ? reader.readInt() : 0);
        }
        if (!reader.canRead())
        {
            throw ERROR_EXPECTED_INT.createWithContext(reader);
        }
        return new WorldCoordinate(false, reader.readInt());
    }

    int resolve(double origin)
    {
        return (int) Math.floor(relative ? origin + value : value);
    }

    static void expectSpace(StringReader reader) throws CommandSyntaxException
    {
        if (!reader.canRead() || reader.peek() != ' ')
        {
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public interface Coordinates
{
    BlockPos getBlockPos(CommandSourceStack source);
}

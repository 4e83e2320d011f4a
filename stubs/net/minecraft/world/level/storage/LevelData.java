// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

/** What a level keeps about itself; here only where players respawn. */
public interface LevelData
{
    RespawnData getRespawnData();

    record RespawnData(BlockPos pos)
    {
    }
}

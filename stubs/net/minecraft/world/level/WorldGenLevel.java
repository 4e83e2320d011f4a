// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** What world generation writes into; in the stand-in host the server level itself. */
public interface WorldGenLevel extends LevelAccessor
{
    ServerLevel getLevel();

    long getSeed();
}

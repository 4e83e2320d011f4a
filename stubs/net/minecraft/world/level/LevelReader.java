// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter
{
    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    boolean isClientSide();
}

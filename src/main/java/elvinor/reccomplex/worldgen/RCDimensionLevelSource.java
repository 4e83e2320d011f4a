package elvinor.reccomplex.worldgen;

import net.minecraft.world.level.LevelAccessor;

/**
 * Exposes the level that supplies the dimension identity.
 */
public interface RCDimensionLevelSource
{
    /**
     * The level whose dimension key identifies the generating dimension.
     */
    LevelAccessor reccomplex$level();
}

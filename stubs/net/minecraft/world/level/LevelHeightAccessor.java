// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor
{
    int getMinY();

    int getHeight();

    default int getMaxY()
    {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y)
    {
        return y < getMinY() || y > getMaxY();
    }
}

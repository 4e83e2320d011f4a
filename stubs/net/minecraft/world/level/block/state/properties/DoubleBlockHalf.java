// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum DoubleBlockHalf implements StringRepresentable
{
    UPPER("upper"),
    LOWER("lower");

    private final String name;

    DoubleBlockHalf(String name)
    {
        this.name = name;
    }

    public DoubleBlockHalf getOtherHalf()
    {
        return this == UPPER ? LOWER : UPPER;
    }

    @Override
    public String getSerializedName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}

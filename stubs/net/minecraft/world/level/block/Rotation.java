// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation
{
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Rotation getRotated(Rotation other)
    {
        return values()[(ordinal() + other.ordinal()) % 4];
    }

    /** Horizontal directions turn by this many quarters clockwise seen from above; up and down stay. */
    public Direction rotate(Direction direction)
    {
        if (!direction.isHorizontal())
        {
            return direction;
        }
        return switch (this)
        {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /** Turns a value of a ring of the given size (16 for sign and banner rotations). */
    public int rotate(int value, int size)
    {
        return switch (this)
        {
            case NONE -> value;
            case CLOCKWISE_90 -> (value + size / 4) % size;
            case CLOCKWISE_180 -> (value + size / 2) % size;
            case COUNTERCLOCKWISE_90 -> (value + size * 3 / 4) % size;
        };
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror
{
    NONE,
    /** Mirrors along the z axis: north and south swap. */
    LEFT_RIGHT,
    /** Mirrors along the x axis: east and west swap. */
    FRONT_BACK;

    public Direction mirror(Direction direction)
    {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X
                || this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z)
        {
            return direction.getOpposite();
        }
        return direction;
    }

    public int mirror(int value, int size)
    {
        return switch (this)
        {
            case NONE -> value;
            case FRONT_BACK -> (size - value) % size;
            case LEFT_RIGHT -> (size / 2 - value + size) % size;
        };
    }

    public Rotation getRotation(Direction direction)
    {
        return this != NONE && mirror(direction) != direction ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable
{
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ)
    {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX()
    {
        return stepX;
    }

    public int getStepY()
    {
        return stepY;
    }

    public int getStepZ()
    {
        return stepZ;
    }

    public Vec3i getUnitVec3i()
    {
        return new Vec3i(stepX, stepY, stepZ);
    }

    public Axis getAxis()
    {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public Direction getOpposite()
    {
        return switch (this)
        {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turns a horizontal direction a quarter clockwise seen from above; vertical ones stay. */
    public Direction getClockWise()
    {
        // Up and down come back unchanged here, for this method and getCounterClockWise alike; the
        // game's versions throw IllegalStateException for them.
        return switch (this)
        {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> this;
        };
    }

    public Direction getCounterClockWise()
    {
        return switch (this)
        {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> this;
        };
    }

    /** Horizontal index as the game counts it: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int get2DDataValue()
    {
        return switch (this)
        {
            case SOUTH -> 0;
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> -1;
        };
    }

    public static Direction from2DDataValue(int value)
    {
        // Negative values wrap with floorMod here, so -1 gives EAST; the game takes the absolute
        // remainder, which gives WEST for -1.
        return List.of(SOUTH, WEST, NORTH, EAST).get(Math.floorMod(value, 4));
    }

    public static Direction from3DDataValue(int value)
    {
        // With the same floorMod, -1 maps to index 5, EAST, here; the game's absolute remainder
        // maps it to index 1, UP.
        return values()[Math.floorMod(value, 6)];
    }

    public float toYRot()
    {
        return (get2DDataValue() & 3) * 90.0F;
    }

    public boolean isHorizontal()
    {
        return getAxis() != Axis.Y;
    }

    public String getName()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName()
    {
        return getName();
    }

    public static Direction byName(String name)
    {
        for (Direction direction : values())
        {
            if (direction.getName().equals(name))
            {
                return direction;
            }
        }
        return null;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection sign)
    {
        for (Direction direction : values())
        {
            if (direction.getAxis() == axis && direction.getAxisDirection() == sign)
            {
                return direction;
            }
        }
        throw new IllegalArgumentException(axis + " " + sign);
    }

    public AxisDirection getAxisDirection()
    {
        return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public enum AxisDirection
    {
        POSITIVE,
        NEGATIVE
    }

    public enum Axis implements StringRepresentable
    {
        X,
        Y,
        Z;

        public String getName()
        {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public String getSerializedName()
        {
            return getName();
        }

        public boolean isHorizontal()
        {
            return this != Y;
        }

        public boolean isVertical()
        {
            return this == Y;
        }

        public int choose(int x, int y, int z)
        {
            return switch (this)
            {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }

    public enum Plane implements Iterable<Direction>
    {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> directions;

        Plane(List<Direction> directions)
        {
            this.directions = directions;
        }

        @Override
        public Iterator<Direction> iterator()
        {
            return directions.iterator();
        }

        public java.util.stream.Stream<Direction> stream()
        {
            return directions.stream();
        }

        public Direction getRandomDirection(net.minecraft.util.RandomSource random)
        {
            return directions.get(random.nextInt(directions.size()));
        }

        public boolean test(Direction direction)
        {
            // A null direction makes List.contains throw NullPointerException here; the game's
            // test returns false for null.
            return directions.contains(direction);
        }
    }
}

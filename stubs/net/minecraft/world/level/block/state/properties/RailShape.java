// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

/** A rail's two ends; an ascending rail rises toward its named side. */
public enum RailShape implements StringRepresentable
{
    NORTH_SOUTH("north_south", Direction.NORTH, Direction.SOUTH, false),
    EAST_WEST("east_west", Direction.EAST, Direction.WEST, false),
    ASCENDING_EAST("ascending_east", Direction.EAST, Direction.WEST, true),
    ASCENDING_WEST("ascending_west", Direction.WEST, Direction.EAST, true),
    ASCENDING_NORTH("ascending_north", Direction.NORTH, Direction.SOUTH, true),
    ASCENDING_SOUTH("ascending_south", Direction.SOUTH, Direction.NORTH, true),
    SOUTH_EAST("south_east", Direction.SOUTH, Direction.EAST, false),
    SOUTH_WEST("south_west", Direction.SOUTH, Direction.WEST, false),
    NORTH_WEST("north_west", Direction.NORTH, Direction.WEST, false),
    NORTH_EAST("north_east", Direction.NORTH, Direction.EAST, false);

    private final String name;
    private final Direction first;
    private final Direction second;
    private final boolean ascending;

    RailShape(String name, Direction first, Direction second, boolean ascending)
    {
        this.name = name;
        this.first = first;
        this.second = second;
        this.ascending = ascending;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    /** The shape whose ends are the given ones; for an ascending shape the first end is the raised one. */
    public static RailShape of(Direction first, Direction second, boolean ascending)
    {
        for (RailShape shape : values())
        {
            if (shape.ascending == ascending
                    && (shape.first == first && shape.second == second || !ascending && shape.first == second && shape.second == first))
            {
                return shape;
            }
        }
        throw new IllegalArgumentException(first + " " + second);
    }

    public Direction first()
    {
        return first;
    }

    public Direction second()
    {
        return second;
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

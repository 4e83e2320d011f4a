// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

public final class Shapes
{
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private Shapes()
    {
    }

    public static VoxelShape empty()
    {
        return EMPTY;
    }

    public static VoxelShape block()
    {
        return BLOCK;
    }

    /**
     * Takes the corners as given; the game's Shapes.box throws when a minimum exceeds its maximum.
     */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
    {
        return new VoxelShape(List.of(new double[] {minX, minY, minZ, maxX, maxY, maxZ}));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others)
    {
        List<double[]> boxes = new ArrayList<>(first.boxes());
        for (VoxelShape other : others)
        {
            boxes.addAll(other.boxes());
        }
        return new VoxelShape(boxes);
    }
}

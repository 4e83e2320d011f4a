// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;

/** A block's shape as a union of boxes in block units (0 to 1 on each axis). */
public final class VoxelShape
{
    private final List<double[]> boxes;

    VoxelShape(List<double[]> boxes)
    {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty()
    {
        return boxes.isEmpty();
    }

    List<double[]> boxes()
    {
        return boxes;
    }

    public double min(Direction.Axis axis)
    {
        return boxes.stream().mapToDouble(box -> box[axis.ordinal()]).min().orElse(Double.POSITIVE_INFINITY);
    }

    public double max(Direction.Axis axis)
    {
        return boxes.stream().mapToDouble(box -> box[axis.ordinal() + 3]).max().orElse(Double.NEGATIVE_INFINITY);
    }

    /** Whether one box lies on the given side of the block and covers that whole side. */
    public boolean coversFace(Direction face)
    {
        return covers(face, 0.0, 1.0);
    }

    /** Whether one box lies on the given side of the block and covers its middle (a post's width). */
    public boolean coversCenter(Direction face)
    {
        return covers(face, 7.0 / 16.0, 9.0 / 16.0);
    }

    private boolean covers(Direction face, double from, double to)
    {
        int axis = face.getAxis().ordinal();
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        for (double[] box : boxes)
        {
            boolean flush = positive ? box[axis + 3] >= 1.0 : box[axis] <= 0.0;
            boolean covers = true;
            for (int other = 0; other < 3; other++)
            {
                if (other != axis && (box[other] > from || box[other + 3] < to))
                {
                    covers = false;
                }
            }
            if (flush && covers)
            {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3
{
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atCenterOf(Vec3i v)
    {
        return new Vec3(v.getX() + 0.5, v.getY() + 0.5, v.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(Vec3i v)
    {
        return new Vec3(v.getX() + 0.5, v.getY(), v.getZ() + 0.5);
    }

    public double x()
    {
        return x;
    }

    public double y()
    {
        return y;
    }

    public double z()
    {
        return z;
    }

    public Vec3 add(double dx, double dy, double dz)
    {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(Vec3 v)
    {
        return add(v.x, v.y, v.z);
    }

    public Vec3 subtract(Vec3 v)
    {
        return add(-v.x, -v.y, -v.z);
    }

    public Vec3 scale(double factor)
    {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public Vec3 normalize()
    {
        double length = Math.sqrt(x * x + y * y + z * z);
        return length < 1.0E-5 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public double lengthSqr()
    {
        return x * x + y * y + z * z;
    }

    public double distanceTo(Vec3 v)
    {
        return Math.sqrt(distanceToSqr(v));
    }

    public double distanceToSqr(Vec3 v)
    {
        double dx = v.x - x;
        double dy = v.y - y;
        double dz = v.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares with ==, so 0.0 and -0.0 count as equal and a NaN coordinate never equals
        // itself; the game's Vec3 uses Double.compare, where both turn out the other way.
        return o instanceof Vec3 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

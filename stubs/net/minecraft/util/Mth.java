// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.util;

public final class Mth
{
    private Mth()
    {
    }

    public static int floor(double value)
    {
        return (int) Math.floor(value);
    }

    public static int ceil(double value)
    {
        return (int) Math.ceil(value);
    }

    public static int ceil(float value)
    {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max)
    {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max)
    {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max)
    {
        return Math.min(Math.max(value, min), max);
    }

    /** The angle in -180..180. */
    public static float wrapDegrees(float degrees)
    {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F)
        {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F)
        {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}

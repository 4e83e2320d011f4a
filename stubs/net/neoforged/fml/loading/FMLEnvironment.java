// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment
{
    private static Dist dist = Dist.CLIENT;

    private FMLEnvironment()
    {
    }

    public static Dist getDist()
    {
        return dist;
    }

    public static void setDist(Dist value)
    {
        dist = value;
    }
}

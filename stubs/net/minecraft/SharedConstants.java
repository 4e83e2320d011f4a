// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft;

public final class SharedConstants
{
    private static final WorldVersion CURRENT = new WorldVersion(new DataVersion(4556));

    private SharedConstants()
    {
    }

    public static WorldVersion getCurrentVersion()
    {
        return CURRENT;
    }

    public record WorldVersion(DataVersion dataVersion)
    {
    }

    public record DataVersion(int version)
    {
    }
}

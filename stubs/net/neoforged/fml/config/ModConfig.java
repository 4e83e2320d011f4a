// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.config;

public final class ModConfig
{
    private ModConfig()
    {
    }

    public enum Type
    {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}

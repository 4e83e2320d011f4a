// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.api.distmarker;

public enum Dist
{
    CLIENT,
    DEDICATED_SERVER
}

// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths
{
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative)
    {
        this.relative = relative;
    }

    /** Called by the stand-in launcher before the mod is constructed. */
    public static void setGameDir(Path dir)
    {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get()
    {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}

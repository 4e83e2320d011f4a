/*
 * Builds the fixed list of six directories under a reccomplex folder inside the given config
 * directory and creates each of them. The list starts with the root and puts every parent before
 * its children.
 */
package elvinor.reccomplex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class RCUserDataDirectories
{
    private RCUserDataDirectories()
    {
    }

    public static List<Path> requiredDirectories(Path configDir)
    {
        Path root = configDir.resolve("reccomplex");
        return List.of(
                root,
                root.resolve("structures"),
                root.resolve("structures").resolve("active"),
                root.resolve("structures").resolve("inactive"),
                root.resolve("schematics"),
                root.resolve("reports")
        );
    }

    /**
     * Files.createDirectories also creates missing parents and accepts directories that already
     * exist, so repeated calls are harmless. The first failure throws and stops the loop, so later
     * directories are not created.
     */
    public static void ensure(Path configDir) throws IOException
    {
        for (Path directory : requiredDirectories(configDir))
        {
            Files.createDirectories(directory);
        }
    }
}

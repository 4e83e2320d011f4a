package elvinor.reccomplex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInHost;

/**
 * The host is started once per test run: the game's registries and event bus are global, as they
 * are in the real game.
 */
final class TestHost
{
    private static StandInHost host;

    private TestHost()
    {
    }

    static synchronized StandInHost get()
    {
        if (host == null)
        {
            try
            {
                host = StandInHost.start(Files.createTempDirectory("reccomplex-run"));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }

    static Path configDir()
    {
        return net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get();
    }
}

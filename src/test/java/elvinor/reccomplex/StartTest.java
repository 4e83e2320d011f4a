package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void startWritesTheCommonConfigAndUserDirectoriesAndAnswersTypedLines() throws Exception
    {
        var host = TestHost.get();
        String config = Files.readString(TestHost.configDir().resolve(RCConfig.COMMON_CONFIG_FILE));
        assertTrue(config.contains("[worldgen]") && config.contains("rarity = 1"), config);
        assertTrue(RCConfig.legacyWorldgenEnabled());
        for (var directory : RCUserDataDirectories.requiredDirectories(TestHost.configDir()))
        {
            assertTrue(Files.isDirectory(directory), directory.toString());
        }
        assertTrue(host.run("/nosuchcommand").startsWith("Unknown or incomplete command"));
        assertEquals("Unknown host line: hello", host.run("hello"));
    }
}

/*
 * Verifies the state the shared host is in after its first start: the common config on disk, the
 * required user data directories, the mod's blocks, items, block entity and creative tab entry in
 * the registries, and how host.run answers an rc line, a slash command and any other text.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.item.RCItems;

import java.nio.file.Files;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTabs;
import org.junit.jupiter.api.Test;

class StartTest
{
    @Test
    void startRegistersTheModWritesItsConfigAndAnswersTypedLines() throws Exception
    {
        // The first get() in a run starts the host, which writes the default common config; later
        // calls reuse the same host.
        var host = TestHost.get();
        String config = Files.readString(TestHost.configDir().resolve(RCConfig.COMMON_CONFIG_FILE));
        assertTrue(config.contains("[worldgen]") && config.contains("rarity = 1"), config);
        assertTrue(RCConfig.legacyWorldgenEnabled());
        for (var directory : RCUserDataDirectories.requiredDirectories(TestHost.configDir()))
        {
            assertTrue(Files.isDirectory(directory), directory.toString());
        }
        for (String block : new String[] {"spawn_script", "weighted_command_block", "generic_space", "generic_solid"})
        {
            Identifier id = Identifier.fromNamespaceAndPath("reccomplex", block);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id) && BuiltInRegistries.ITEM.containsKey(id), block);
        }
        // The block entity type is registered under the same id as the spawn_script block.
        assertEquals(RCBlocks.LEGACY_SCRIPT.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("reccomplex", "spawn_script")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.TOOLS_AND_UTILITIES).getDisplayItems().contains(RCItems.INSPECTOR.get()));
        // An rc line without a slash is answered by the mod, a slash line gets the game's own
        // unknown-command reply, and plain text gets the host's fallback reply.
        assertTrue(host.run("rc").contains("/rc help"));
        assertTrue(host.run("/nosuchcommand").startsWith("Unknown or incomplete command"));
        assertEquals("Unknown host line: hello", host.run("hello"));
    }
}

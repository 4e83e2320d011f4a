/*
 * Runs the browser screen, the key mappings and the client-side state end to end through the
 * shared host's text lines. The static helpers are reused by BrowserScreenRulesTest. widget finds
 * a widget's number in the screen listing, so a test can type into fields at a fixed offset from a
 * labelled button. Each test exports its own structure at its own x, previews or places it
 * elsewhere, and reads world blocks back through block. The screen is closed after each test so
 * one test's screen does not carry into the next.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.client.LegacyOperationPreviewClientState;
import elvinor.reccomplex.client.LegacySelectionClientState;
import elvinor.reccomplex.item.FloatingBlockSelectorItem;
import elvinor.reccomplex.item.RCItems;
import elvinor.reccomplex.network.FloatingSelectorRangeMessage;
import elvinor.reccomplex.network.OperationPreviewSyncMessage;
import elvinor.reccomplex.network.RCNetwork;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The browser screen, the key mappings and the client state, through the launcher. */
class ClientJobsTest
{
    static String run(String line)
    {
        // Every helper goes through the single shared host from TestHost.get.
        return TestHost.get().run(line);
    }

    /** Selects the box between the two corners and exports it under the id. */
    static void export(String id, String pos1, String pos2)
    {
        run("rc select pos1 " + pos1);
        run("rc select pos2 " + pos2);
        // The export reply is checked, so a failed export stops the test at this point instead of
        // at a later lookup.
        assertTrue(run("rc export " + id).startsWith("Exported RC structure '" + id + "'"));
    }

    /** The number the "screen" line gives the widget shown with this label. */
    static int widget(String label)
    {
        // Inactive buttons are listed with an "(inactive)" suffix, so matching on the line's end
        // finds only a widget whose label is exactly this one. The first such line wins.
        for (String line : run("screen").split("\n"))
        {
            if (line.endsWith(": " + label))
            {
                // The widget number is the text before the first colon.
                return Integer.parseInt(line.substring(0, line.indexOf(':')));
            }
        }
        throw new AssertionError("No widget " + label + " in\n" + run("screen"));
    }

    /** Opens the browser with the filter applied. */
    static void openFiltered(String filter)
    {
        assertEquals("Opening Recurrent Complex browser.", run("rc gui"));
        // The search field is the widget numbered just before the Search button.
        run("type " + (widget("Search") - 1) + " " + filter);
        run("click Search");
    }

    static String block(int x, int y, int z)
    {
        return run("block " + x + " " + y + " " + z);
    }

    @AfterEach
    void closeScreen()
    {
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void browserPreviewsPlacesGeneratesAndUndoesThroughTheServer()
    {
        // The box covers 3x2x2 blocks from 5000 62 0 to 5002 63 1, which is the 12 source blocks
        // named in the preview reply.
        export("e_hut", "5000 62 0", "5002 63 1");
        assertTrue(run("key open_browser").contains("Screen: Recurrent Complex Browser"));
        run("type " + (widget("Search") - 1) + " e_hut");
        run("click Search");
        assertTrue(run("text").contains("Page 1/1 (1 total)\nLoaded 1-1 of 1 matching structure(s).\nStructure: e_hut"));
        run("click e_hut");
        run("click Near player");
        // The three fields after the Exact at label hold x, y and z in that order.
        int x = widget("Exact at") + 1;
        run("type " + x + " 5100");
        run("type " + (x + 1) + " 64");
        run("type " + (x + 2) + " 100");
        // The rotate button advances the rotation one step, and the preview reply then shows
        // rot90. The 3-wide by 2-deep source is reported as 2x2x3, with x and z swapped.
        run("click Rotate 0");
        assertTrue(run("click Preview").contains("place 'e_hut' at 5100, 64, 100 (2x2x3, 12 source blocks, mode=compatibility, transform=rot90)"));
        assertTrue(run("text").contains("\nPreview requested for e_hut.\n"));
        // Preview alone places nothing in the world; only Confirm does.
        assertEquals("Block{minecraft:air}", block(5100, 64, 100));
        assertTrue(run("click Confirm").contains("Confirmed RC preview: place 'e_hut' at 5100, 64, 100"));
        // After the turn the box spans x 5100..5101 and z 100..102. Dirt lands at z 102, grass one
        // block higher, and x 5102 stays air because the box is only 2 wide.
        assertEquals("Block{minecraft:dirt}", block(5100, 64, 102));
        assertEquals("Block{minecraft:grass_block}[snowy=false]", block(5101, 65, 100));
        assertEquals("Block{minecraft:air}", block(5102, 64, 100));
        run("click Undo");
        assertEquals("Block{minecraft:air}", block(5100, 64, 102));
        // Gen opens the generation presets. Surf writes a natural entry with category decoration,
        // which rc info then counts as one natural generation info.
        run("click Gen");
        assertTrue(run("click Surf").contains("set surface generation preset category to decoration"));
        assertTrue(run("text").contains("Natural: category=decoration, weight=1, placer=surface"));
        assertTrue(run("rc info e_hut").contains("generationInfos=1 [natural]"));
    }

    @Test
    void scriptCommandBoxSendsTheWholeCommandToTheMarker()
    {
        run("rc gui");
        run("click Auth");
        run("click Script");
        // The x, y and z fields sit three, two and one widgets before the Set button.
        int x = widget("Set") - 3;
        run("type " + x + " 5230");
        run("type " + (x + 1) + " 64");
        run("type " + (x + 2) + " 230");
        run("click Set");
        run("click Cmd");
        // The command field is two widgets before Add, and the full text reaches the marker as one
        // command, spaces included.
        run("type " + (widget("Add") - 2) + " setblock ~ ~3 ~ minecraft:gold_block");
        run("click Set One");
        assertTrue(run("rc script command list 5230 64 230").endsWith("\n1. weight=1.0 setblock ~ ~3 ~ minecraft:gold_block"));
    }

    @Test
    void keysConfirmCancelAndUndoOnTheServer()
    {
        export("e_pole", "5010 62 0", "5010 63 0");
        run("rc preview place e_pole at 5150 64 150");
        run("rc gui");
        // While the browser is open, confirm_preview is taken by the screen and does not reach the
        // server, so the block stays air.
        assertEquals("Screen: Recurrent Complex Browser", run("key confirm_preview"));
        assertEquals("Block{minecraft:air}", block(5150, 64, 150));
        // Escape closes the screen and produces no reply text.
        assertEquals("", run("key escape"));
        String confirmed = run("key confirm_preview");
        // With no screen open the key confirms on the server. The reply must not also contain the
        // "No RC preview" message.
        assertTrue(confirmed.contains("Confirmed RC preview: place 'e_pole' at 5150, 64, 150") && !confirmed.contains("No RC preview"), confirmed);
        assertEquals("Block{minecraft:dirt}", block(5150, 64, 150));
        assertTrue(run("key undo").startsWith("Undid RC operation 'confirm place 'e_pole' at 5150, 64, 150'"));
        assertEquals("Block{minecraft:air}", block(5150, 64, 150));
        run("rc preview place e_pole at 5150 64 150");
        assertTrue(run("key cancel_preview").startsWith("Cancelled RC preview"));
        // After a cancel nothing is pending, so confirm places nothing.
        assertTrue(run("key confirm_preview").startsWith("No RC preview is pending."));
        assertEquals("Block{minecraft:air}", block(5150, 64, 150));
    }

    @Test
    void clientReceivesPreviewAndSelectionAndSendsTheSelectorRange()
    {
        export("e_post", "5020 62 0", "5020 63 0");
        run("rc preview place e_post at 5200 64 200");
        // The client summary shows the 1x2x1 preview with its two ghost blocks, which are listed
        // dirt first and then grass.
        assertTrue(run("client").endsWith("Preview: place e_post at 5200, 64, 200 1x2x1 2 ghost block(s)"));
        OperationPreviewSyncMessage.Preview preview = LegacyOperationPreviewClientState.get().preview().orElseThrow();
        assertEquals(List.of(Blocks.DIRT, Blocks.GRASS_BLOCK), preview.ghostBlocks().stream().map(ghost -> ghost.state().getBlock()).toList());
        // Cancelling on the server clears the client's preview as well.
        run("rc cancel");
        assertTrue(LegacyOperationPreviewClientState.get().preview().isEmpty());

        run("rc gui");
        run("click Auth");
        run("click Select");
        // The three coordinate fields sit just before the Set P1 button.
        int x = widget("Set P1") - 3;
        run("type " + x + " 5210");
        run("type " + (x + 1) + " 64");
        run("type " + (x + 2) + " 210");
        run("click Set P1");
        assertEquals(Optional.of(new BlockPos(5210, 64, 210)), LegacySelectionClientState.get().first());
        assertTrue(run("client").startsWith("Selection: 5210, 64, 210 -> "));

        ItemStack selector = new ItemStack(RCItems.BLOCK_SELECTOR_FLOATING.get());
        TestHost.get().player().setItemInHand(InteractionHand.MAIN_HAND, selector);
        // The range goes out as a network message. It is read back from the held item after an
        // empty host line, and then the hand is emptied again.
        RCNetwork.sendFloatingSelectorRange(new FloatingSelectorRangeMessage(InteractionHand.MAIN_HAND, 7.5F));
        run("");
        assertEquals(7.5F, FloatingBlockSelectorItem.getSelectionRange(TestHost.get().player().getItemInHand(InteractionHand.MAIN_HAND)));
        TestHost.get().player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}

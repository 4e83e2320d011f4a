/*
 * Exercises the authoring items (selectors and inspector) and logout through the host's use,
 * scroll and logout commands, checking the replies. The player is turned to look south so that the
 * floating selector's targets are easy to predict, and each test works at its own x inside
 * 4000..4300. After every test the player is teleported back so the next test starts from spawn.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/**
 * The player uses the selector and inspector items, and logs out. The
 * player stands in the region x 4000..4300 looking south (+z) and is sent back to spawn after.
 */
class AuthoringItemsTest
{
    @AfterEach
    void backToSpawn()
    {
        // Some tests teleport and turn the player, and this resets the position for whatever runs
        // next.
        TestHost.get().run("tp 0.5 64 0.5");
    }

    @Test
    void blockSelectorSetsPos1AndCrouchingPos2()
    {
        StandInHost host = TestHost.get();
        host.run("rc select clear");
        // A plain use sets pos1, and the reply chains the selection status with the item's use
        // result.
        assertEquals("Selection position 1 set to 4200, 63, 0.\nCurrent RC selection is incomplete: pos1=4200, 63, 0, pos2=unset.\nUse: SUCCESS",
                host.run("use reccomplex:block_selector on 4200 63 0"));
        // Sneaking sets pos2, giving x 4200..4203 (4), y 63 (1) and z 0..4 (5), or 20 blocks.
        host.run("use reccomplex:block_selector on 4203 63 4 sneak");
        assertTrue(host.run("rc select show").startsWith("Current RC selection: 4200, 63, 0 -> 4203, 63, 4 (4x1x5, 20 blocks)"));
    }

    @Test
    void floatingSelectorSelectsInTheAirAtTheRangeCtrlScrollSends()
    {
        StandInHost host = TestHost.get();
        host.run("tp 4210.5 64 0.5");
        // Yaw 0 with pitch 0 looks level toward +z, so only z changes with the range.
        host.player().setYRot(0.0F);
        host.player().setXRot(0.0F);
        // From x 4210.5, z 0.5 and eyes at y 65.62, a range of 2 reaches z 2.5, which is block
        // 4210, 65, 2.
        assertTrue(host.run("use reccomplex:block_selector_floating").startsWith("Selection position 1 set to 4210, 65, 2."), "default range 2 from the eyes at y 65.62");
        host.run("scroll 8");
        assertTrue(host.run("use reccomplex:block_selector_floating").startsWith("Selection position 1 set to 4210, 65, 2."), "scrolling without Ctrl keeps the range");
        host.run("scroll 8 ctrl");
        // The new z of 6 comes from the start at z 0.5 plus the range that Ctrl-scrolling raised.
        assertTrue(host.run("use reccomplex:block_selector_floating").startsWith("Selection position 1 set to 4210, 65, 6."));
        assertTrue(host.run("use reccomplex:block_selector_floating on 4210 63 0 sneak").startsWith("Selection position 2 set to 4210, 65, 6."),
                "a clicked block is ignored for the floating target");
        host.run("scroll 200 ctrl");
        // A range clamped to 40 from z 0.5 reaches z 40.5, which is block z 40.
        assertTrue(host.run("use reccomplex:block_selector_floating").startsWith("Selection position 1 set to 4210, 65, 40."), "the range is clamped to 40");
    }

    @Test
    void inspectorTellsGenericBlocksMarkersAndScriptBlocks()
    {
        StandInHost host = TestHost.get();
        assertEquals("RC Inspector block 4220, 63, 0: minecraft:grass_block Block{minecraft:grass_block}[snowy=false]\nBlock entity: none\nNot an RC internal marker.\nUse: SUCCESS",
                host.run("use reccomplex:inspector on 4220 63 0"));
        host.run("use reccomplex:generic_space on 4222 63 0");
        // The marker is placed one block above the clicked grass, at y 64, so that is where the
        // inspector looks.
        assertTrue(host.run("use reccomplex:inspector on 4222 64 0").contains("RC marker: negative space (type 0)."));
        host.run("rc script command add 4224 64 0 1 say hi");
        String script = host.run("use reccomplex:inspector on 4224 64 0");
        assertTrue(script.contains("Block entity: reccomplex:spawn_script"), script);
        assertTrue(script.contains("RC script marker: reccomplex:weighted_command_block, supported scripts=1 [command:1], spawnTriggerable=true, redstoneTriggerable=false"), script);
    }

    @Test
    void loggingOutDropsUndoHistoryAndPendingPreview()
    {
        // The structure comes from the helper in DataAuthoringCommandsTest, which also hands back
        // the host used below.
        StandInHost host = DataAuthoringCommandsTest.export("d_logout", 4230);
        host.run("rc place d_logout at 4240 64 0");
        host.run("rc preview place d_logout at 4250 64 0");
        // The preview is still pending, so the latest undo entry is the real placement.
        assertTrue(host.run("rc undo show").startsWith("Latest RC undo: 'place 'd_logout' at 4240, 64, 0'"));
        host.run("logout");
        assertEquals("No RC undo history.", host.run("rc undo show"));
        assertEquals("No RC preview is pending.", host.run("rc cancel"));
        // Logout clears the undo history and the pending preview but does not revert blocks that
        // were already placed.
        assertEquals("Block{minecraft:grass_block}[snowy=false]", host.run("block 4241 65 1"), "the placement itself stays");
    }
}

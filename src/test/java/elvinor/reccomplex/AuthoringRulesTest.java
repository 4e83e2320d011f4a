/*
 * Drives the authoring commands through the shared test host as typed lines and checks their rule
 * and error paths: marker edits and undo, generation presets, structure-list argument checks, loot
 * validation and permission levels. Most tests first export a structure with
 * DataAuthoringCommandsTest.export at their own x, so each works in its own stretch of the shared
 * world. Replies are compared as exact text, so a reworded command message breaks these tests. The
 * permission test changes the shared player's level and puts it back in a finally block.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.commands.RCPermissions;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** The rules and error paths the authoring commands and items rest on. */
class AuthoringRulesTest
{
    @Test
    void scriptMarkerEditsKeepTheMarkerAndUndoToTheEditBefore()
    {
        StandInHost host = DataAuthoringCommandsTest.export("d_rchild", 4140);
        // The marker at x 4144 sits just past the exported box at 4140..4142, on the flat
        // terrain's air layer.
        host.run("rc script struc set 4144 64 0 d_rchild");
        assertTrue(host.run("rc script struc front 4144 64 0 west").contains("front=west"));
        assertTrue(host.run("rc script struc transform 4144 64 0 1 true").contains("front=west, rotate=1, mirror=true"));
        assertTrue(host.run("rc script trigger redstone 4144 64 0 true").contains("spawn=true, redstone=true"));
        // One undo rolls back only the last edit, the redstone trigger, so the marker keeps
        // front=west, rotate=1 and mirror=true but shows redstone=false.
        host.run("rc undo");
        assertTrue(host.run("rc script show 4144 64 0").contains("redstone=false, child=d_rchild, shift=0, 0, 0, front=west, rotate=1, mirror=true"));
        host.run("rc script command set 4146 64 0 say one");
        // The command marker holds one entry, so index 2 is refused and the reply names the
        // allowed range 1..1.
        assertEquals("Command index must be between 1 and 1.", host.run("rc script command remove 4146 64 0 2"));
        // One block below the marker level is ground, so set refuses a block that is neither air
        // nor an existing marker.
        assertEquals("Target block at 4146, 63, 0 is not air or an existing RC script marker.", host.run("rc script struc set 4146 63 0 d_rchild"));
        // List clear on a marker in plain child mode fails instead of passing silently.
        assertTrue(host.run("rc script struc list clear 4144 64 0").contains("is not using list mode"));
    }

    @Test
    void presetsReplaceEntriesExceptVillageAndFailedEditsWriteNothing() throws IOException
    {
        StandInHost host = DataAuthoringCommandsTest.export("d_rgen", 4150);
        // A sapling weight cannot be set before a sapling preset has created the entry. Only the
        // first line of the reply is compared.
        assertEquals("Failed to update metadata for 'd_rgen': No sapling generation entry exists. Use /rc gen preset sapling first.",
                host.run("rc gen sapling weight d_rgen 2").lines().findFirst().orElse(""));
        host.run("rc gen preset village d_rgen plains");
        // A decoration preset replaces every entry, including the village entry added just before.
        // A village preset added after it keeps the decoration entry.
        host.run("rc gen preset decoration tree d_rgen");
        String show = host.run("rc gen show d_rgen");
        assertTrue(show.contains("Decoration: present=true") && show.contains("Village: present=false"), "a decoration preset replaces all entries");
        host.run("rc gen preset village d_rgen plains");
        show = host.run("rc gen show d_rgen");
        assertTrue(show.contains("Decoration: present=true") && show.contains("Village: present=true"), "a village preset keeps the others");
        // The file is read before and after the bad edit, so the test shows that a failed edit
        // leaves structure.json unchanged.
        String before = DataAuthoringCommandsTest.structureJson("d_rgen");
        assertEquals("Failed to update metadata for 'd_rgen': blend distance must be a number", host.run("rc transform edit d_rgen blend distance far"));
        assertEquals(before, DataAuthoringCommandsTest.structureJson("d_rgen"));
        // An id that was never exported has no editable config, so metadata edits on it fail.
        assertTrue(host.run("rc gen natural category d_rnone rare").startsWith("Failed to update metadata for 'd_rnone': No editable config structure exists"));
    }

    @Test
    void struclistTailsAreCheckedAndUnmatchedDependenciesExcludeMembers()
    {
        StandInHost host = DataAuthoringCommandsTest.export("d_rslA", 4160);
        DataAuthoringCommandsTest.export("d_rslB", 4164);
        // An extra argument after the child id is rejected with the usage line, not ignored.
        assertEquals("Usage: /rc struclist add <listId> <childId>", host.run("rc struclist add d_rpool d_rslA 2"));
        host.run("rc struclist add d_rpool d_rslA");
        host.run("rc struclist add d_rpool d_rslB");
        assertEquals("Structure-list weight must be a number.", host.run("rc struclist weight d_rpool d_rslB heavy"));
        // The y shift of 300 lies outside the allowed -256..256 range.
        assertEquals("Structure-list shifts must be between -256 and 256.", host.run("rc struclist shift d_rpool d_rslB 0 300 0"));
        assertEquals("Structure-list edit failed: No loaded child structure matched 'd_rnone'.", host.run("rc struclist add d_rpool d_rnone"));
        // A dependency on a mod that is not loaded makes d_rslB ineligible. Show then counts 2
        // members of total weight 2 (1 each), but only 1 eligible with weight 1.
        host.run("rc gen expr dependency d_rslB nosuchmod");
        String show = host.run("rc struclist show d_rpool");
        assertTrue(show.startsWith("Structure list 'd_rpool': 2 member(s), total weight 2.000; eligible here 1, eligible weight 1.000"), show);
        assertTrue(show.contains("dependency 'nosuchmod': excluded (unmatched)"), show);
    }

    @Test
    void lootEntriesAreValidatedAndContainersMustExist()
    {
        // No export is needed here, so the shared host is used directly.
        StandInHost host = TestHost.get();
        host.run("rc loot create d_rloot");
        assertEquals("Inventory generator 'd_rloot' already exists.", host.run("rc loot create d_rloot"));
        host.run("rc loot entry add d_rloot minecraft:bread 4 2 1");
        assertEquals("d_rloot: 4-8 items, 1 entries\n1. minecraft:bread x2-4 weight 1", host.run("rc loot show d_rloot"));
        // A weight of 0 is rejected at add time.
        assertEquals("Loot entry weight must be positive.", host.run("rc loot entry add d_rloot minecraft:bread 1 2 0"));
        // Only one entry exists, so update at index 2 is out of range.
        assertEquals("Entry index out of range: 2", host.run("rc loot entry update d_rloot 2 minecraft:apple 1 1 1"));
        // The chest is used against the block at y 63 and is placed at y 64, where the container
        // commands point.
        host.run("use minecraft:chest on 4170 63 0");
        assertEquals("No RC inventory generator matched 'd_rnone'.", host.run("rc loot container rcig 4170 64 0 d_rnone"));
        // Nothing was placed at 4172, so the container check fails even for an existing generator.
        assertEquals("No container at 4172, 64, 0.", host.run("rc loot container rcig 4172 64 0 d_rloot"));
    }

    @Test
    void permissionLevelsGateAuthoringCommandsAndTheSelector()
    {
        StandInHost host = TestHost.get();
        try
        {
            host.player().setPermissions(RCPermissions.set(2));
            // At level 2 the gen subtree does not parse at all, so the reply is a parse error at
            // position 7 rather than a permission message. The selector still works at this level.
            assertEquals("Incorrect argument for command at position 7: rc gen <--[HERE]", host.run("rc gen preset surface d_rnone"), "presets need level 4");
            assertTrue(host.run("use reccomplex:block_selector on 4180 63 0").startsWith("Selection position 1 set to 4180, 63, 0."));
            // At level 0 the selector is refused and the use reports FAIL, while meta show still
            // answers.
            host.player().setPermissions(RCPermissions.set(0));
            assertEquals("You do not have permission to edit RC selections.\nUse: FAIL", host.run("use reccomplex:block_selector on 4181 63 0"));
            assertTrue(host.run("rc meta show d_rnone").startsWith("Unknown RC structure"), "show is open to everyone");
        }
        finally
        {
            // Level 4 is restored even when an assertion fails, because the player is shared and
            // presets need that level.
            host.player().setPermissions(RCPermissions.set(4));
        }
    }
}

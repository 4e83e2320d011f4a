/*
 * Checks how /rc place and /rc preview place read the tail after the structure id: raw, rotate,
 * mirror and at may come in any order, at accepts ~ relative coordinates, and each bad tail
 * answers with its own message plus the usage line. One three-block export, c_tail, is made once
 * before all tests. Each placement uses its own z offset so the results do not overlap.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The place/preview tail "<id> [raw] [rotate <0-3>] [mirror] [at <x y z>]" read by parsePlaceLegacyTail. */
class PlaceTailTest
{
    private static String run(String line)
    {
        return TestHost.get().run(line);
    }

    @BeforeAll
    static void exportThreeBlocksAlongX()
    {
        // Three cells in a row along x at y 63, shared by both tests.
        run("rc select pos1 3200 63 200");
        run("rc select pos2 3202 63 200");
        run("rc export c_tail");
    }

    @Test
    void optionsMayComeInAnyOrderAndAtTakesRelativeCoordinates()
    {
        // Both option orders report the same mode=raw and transform=mirror_rot90, so the parser
        // does not depend on option order.
        assertTrue(run("rc place c_tail mirror at 3200 70 210 rotate 1 raw").contains("Placed legacy RC structure 'c_tail' at 3200 70 210 (3 blocks, 0 air, 0 fallback blocks, mode=raw, transform=mirror_rot90)"));
        assertTrue(run("rc place c_tail raw rotate 1 mirror at 3200 70 220").contains("at 3200 70 220 (3 blocks, 0 air, 0 fallback blocks, mode=raw, transform=mirror_rot90)"));
        String first = run("rc here at 3200 70 210");
        // Reports at two origins differ only by the 10-block z shift, so rc here depends on
        // nothing but the origin.
        assertEquals(first.replace("210", "220").replace("212", "222"), run("rc here at 3200 70 220"));
        assertTrue(first.contains("bounds=3200 70 210 -> 3200 70 212"), first);
        // The player stands at 0.5 64 0.5.
        assertTrue(run("rc place c_tail at ~3200 ~6 ~230").contains("Placed legacy RC structure 'c_tail' at 3200 70 230"));
        // Without a rotation the third cell of the row lands at x 3202, and it holds the exported
        // grass block.
        assertTrue(run("block 3202 70 230").startsWith("Block{minecraft:grass_block}"));
        assertTrue(run("rc preview place c_tail rotate 2 at 3200 70 240").contains("transform=rot180"));
        // Cancelling the preview keeps it from affecting later commands on the shared host.
        run("rc cancel");
    }

    @Test
    void badTailsAnswerWithTheirMessageAndPlaceNothing()
    {
        // Each tail error is followed by the usage line of the command that was typed, so the
        // preview form names /rc preview place.
        String usage = " Usage: /rc place <id> [raw] [rotate <0-3>] [mirror] [at <x y z>].";
        assertEquals("Rotation quarter turns must be between 0 and 3." + usage, run("rc place c_tail rotate 4 at 3210 70 250"));
        assertEquals("Rotation quarter turns must be between 0 and 3." + usage, run("rc place c_tail rotate -1 at 3210 70 250"));
        assertEquals("Missing rotation quarter turns." + usage, run("rc place c_tail rotate"));
        assertTrue(run("rc place c_tail rotate x").startsWith("Expected integer"));
        assertEquals("Unknown place option 'sideways'." + usage, run("rc place c_tail sideways at 3210 70 250"));
        assertTrue(run("rc place c_tail at 3210 70").startsWith("Incomplete (expected 3 coordinates)"));
        assertEquals("Unknown place option 'flip'. Usage: /rc preview place <id> [raw] [rotate <0-3>] [mirror] [at <x y z>].", run("rc preview place c_tail flip"));
        assertEquals("Unknown RC structure 'c_nosuch'. Try /rc list.", run("rc place c_nosuch at 3210 70 250"));
        // None of the rejected commands wrote a block at the target origin.
        assertEquals("Block{minecraft:air}", run("block 3210 70 250"));
    }
}

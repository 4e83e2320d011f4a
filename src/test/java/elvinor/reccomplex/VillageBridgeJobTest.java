/*
 * Both tests follow one path: select and export a small box, give it a village preset with a high
 * weight, force every village attempt, and reload. They then load the chunks around a known plains
 * village and tick so deferred placements run. Finally they read the result back from rc worldgen
 * recent and the village probe. The host is shared, so each finally block restores the attempt
 * chance of 0.35, zeroes the weight and reloads, whatever the outcome.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** A village piece exported here is placed beside the plains village the host starts in chunk -131, 3 (seed 0). */
class VillageBridgeJobTest
{
    /**
     * Groups 1 to 3 capture the x, y and z of the placement.
     */
    private static final Pattern PLACED = Pattern.compile("placed g_vil in minecraft:overworld at (-?\\d+) (-?\\d+) (-?\\d+)");

    @Test
    void villagePieceIsPlacedBesideAVillage()
    {
        StandInHost host = TestHost.get();
        // One planks block at the centre of the 5x5x5 selection below (-1700..-1696, 62..66, 0..4)
        // gives the piece a block the later scan can find.
        host.server().overworld().setBlockAndUpdate(new BlockPos(-1698, 64, 2), Blocks.OAK_PLANKS.defaultBlockState());
        host.run("rc select pos1 -1700 62 0");
        host.run("rc select pos2 -1696 66 4");
        assertTrue(host.run("rc export g_vil").contains("Exported RC structure 'g_vil'"));
        host.run("rc gen preset village g_vil plains");
        // Weight 100 together with an attempt chance of 1 makes g_vil the likely pick each time a
        // village is tried.
        host.run("rc gen village weight g_vil 100");
        host.run("rc worldgen balance set villages attempt 1");
        host.run("rc reload");
        try
        {
            // Loads the 5x5 chunks -133..-129 by 1..5, centred on the village chunk -131, 3; the
            // tick that follows lets deferred placements run.
            for (int x = -133; x <= -129; x++)
            {
                for (int z = 1; z <= 5; z++)
                {
                    host.run("chunk " + x + " " + z);
                }
            }
            host.run("tick 40");
            Matcher at = PLACED.matcher(host.run("rc worldgen recent"));
            assertTrue(at.find(), "a g_vil piece was placed");
            int x = Integer.parseInt(at.group(1));
            int y = Integer.parseInt(at.group(2));
            int z = Integer.parseInt(at.group(3));
            // Chunk -131, 3 has its centre at -131*16+8 = -2088 and 3*16+8 = 56, and the piece
            // must land within 48 blocks of that in both x and z.
            assertTrue(Math.abs(x + 2088) <= 48 && Math.abs(z - 56) <= 48, "near the village at -2088 56: " + at.group());
            String here = host.run("rc here at " + x + " " + y + " " + z);
            assertTrue(here.startsWith("This is: g_vil (source=rc-village"), here);
            boolean planks = false;
            // Scans the 5x5x5 box starting at the reported position, the same size as the exported
            // selection.
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x, y, z), new BlockPos(x + 4, y + 4, z + 4)))
            {
                planks |= host.server().overworld().getBlockState(pos).getBlock() == Blocks.OAK_PLANKS;
            }
            assertTrue(planks, "the piece's planks landed at " + x + " " + y + " " + z);
            String probe = host.run("rc vanilla probe -2088 64 56");
            // The probe at the village centre must report modernPieces=5 and remaining=0.
            assertTrue(probe.contains("Nearby village detected: modernPieces=5") && probe.contains("remaining=0"), probe);
        }
        finally
        {
            host.run("rc worldgen balance set villages attempt 0.35");
            host.run("rc gen village weight g_vil 0");
            host.run("rc reload");
        }
    }

    /** Cap 3 at the plains village in chunk 15, 2: each placed piece counts once against it. */
    @Test
    void eachPlacedPieceCountsOnceAgainstTheCap()
    {
        StandInHost host = TestHost.get();
        host.run("rc select pos1 -1720 62 0");
        host.run("rc select pos2 -1716 66 4");
        host.run("rc export g_cap");
        host.run("rc gen preset village g_cap plains");
        host.run("rc gen village weight g_cap 100");
        // Cap 3 limits how many g_cap pieces one village can take.
        host.run("rc gen village cap g_cap 3");
        host.run("rc worldgen balance set villages attempt 1");
        host.run("rc reload");
        try
        {
            // Chunks 13..17 by 0..4 surround chunk 15, 2, whose centre 15*16+8 = 248, 2*16+8 = 40
            // is the column probed below.
            for (int x = 13; x <= 17; x++)
            {
                for (int z = 0; z <= 4; z++)
                {
                    host.run("chunk " + x + " " + z);
                }
            }
            host.run("tick 40");
            long placed = Pattern.compile("placed g_cap ").matcher(host.run("rc worldgen recent")).results().count();
            String probe = host.run("rc vanilla probe 248 64 40");
            // The used count must equal the number of placements in the log, so no piece is
            // counted twice; at least two placements are required so the check covers more than
            // one piece.
            assertTrue(placed >= 2 && probe.contains("g_cap legacyWeight=1000 used=" + placed + "/3"), placed + " placed: " + probe);
        }
        finally
        {
            host.run("rc worldgen balance set villages attempt 0.35");
            host.run("rc gen village weight g_cap 0");
            host.run("rc reload");
        }
    }
}

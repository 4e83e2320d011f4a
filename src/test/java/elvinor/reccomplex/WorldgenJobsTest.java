/*
 * Drives each worldgen job through host.run in the shared host. A test exports a 3x4x3 box, gives
 * it a preset and weight, reloads, and then triggers the job by loading chunks, growing a sapling,
 * locating or generating. It checks the result in the recent log, in the world's blocks and
 * through rc here. Helpers export boxes, load chunk squares, scan for the planks block, pick one
 * structure's line out of the log and wait for a locate to finish. Tests change shared config, so
 * most of them zero the weight and reload in finally.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Structures exported here generate in new chunks, as decoration, from saplings; dimension rules; locate, generate and the worldgen diagnostics. */
class WorldgenJobsTest
{
    /**
     * Group 1 is the structure id, and groups 2 to 4 are its x, y and z.
     */
    private static final Pattern PLACED = Pattern.compile("placed (\\w+) in minecraft:overworld at (-?\\d+) (-?\\d+) (-?\\d+)");

    /** Exports a 3x4x3 box at x..x+2 with a planks block in it. */
    private static StandInHost export(String id, int x)
    {
        StandInHost host = TestHost.get();
        // The planks sit at local (1, 2, 1) of the box x..x+2, 62..65, 0..2.
        host.server().overworld().setBlockAndUpdate(new BlockPos(x + 1, 64, 1), Blocks.OAK_PLANKS.defaultBlockState());
        host.run("rc select pos1 " + x + " 62 0");
        host.run("rc select pos2 " + (x + 2) + " 65 2");
        assertTrue(host.run("rc export " + id).contains("Exported RC structure '" + id + "'"));
        return host;
    }

    /**
     * Loads a size-by-size square of chunks from minX, minZ; for example, 110, 0, 8 loads chunks
     * 110..117 by 0..7, which is 64 chunks.
     */
    private static void chunks(StandInHost host, int minX, int minZ, int size)
    {
        for (int x = minX; x < minX + size; x++)
        {
            for (int z = minZ; z < minZ + size; z++)
            {
                host.run("chunk " + x + " " + z);
            }
        }
    }

    /**
     * Searches a size by 5 by size box from min and returns at the first planks block found.
     */
    private static boolean hasPlanks(StandInHost host, BlockPos min, int size)
    {
        for (int x = 0; x < size; x++)
        {
            for (int y = 0; y < 5; y++)
            {
                for (int z = 0; z < size; z++)
                {
                    if (host.server().overworld().getBlockState(min.offset(x, y, z)).getBlock() == Blocks.OAK_PLANKS)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Skips log lines for other structures and returns the matcher on the first line for this id.
     * If there is none, it fails with the whole log in the message.
     */
    private static Matcher placed(String recent, String id)
    {
        Matcher matcher = PLACED.matcher(recent);
        while (matcher.find())
        {
            if (matcher.group(1).equals(id))
            {
                return matcher;
            }
        }
        throw new AssertionError("no placed " + id + " in " + recent);
    }

    @Test
    void naturalStructureGeneratesInNewChunksAndIsRecorded()
    {
        // The frequent surface preset plus weight 1000 makes f_nat likely across the 64 new
        // chunks; finally sets the weight back to 0 so later chunk loads in the shared host stop
        // picking it.
        StandInHost host = export("f_nat", 1600);
        host.run("rc gen preset surface f_nat frequent");
        host.run("rc gen natural weight f_nat 1000");
        host.run("rc reload");
        try
        {
            chunks(host, 110, 0, 8);
            host.run("tick 40");
            Matcher at = placed(host.run("rc worldgen recent"), "f_nat");
            String here = host.run("rc here at " + at.group(2) + " " + at.group(3) + " " + at.group(4));
            assertTrue(here.startsWith("This is: f_nat (source=natural"), here);
            int x = Integer.parseInt(at.group(2));
            int y = Integer.parseInt(at.group(3));
            int z = Integer.parseInt(at.group(4));
            // Searches y-2..y+2 over a 3x3 footprint from the reported position.
            assertTrue(hasPlanks(host, new BlockPos(x, y - 2, z), 3), "the structure's planks landed at " + x + " " + y + " " + z);
            assertTrue(host.run("rc worldgen stats").contains("f_nat selected="));
        }
        finally
        {
            host.run("rc gen natural weight f_nat 0");
            host.run("rc reload");
        }
    }

    @Test
    void decorationStructureIsPlacedByTheFeature()
    {
        StandInHost host = export("f_deco", 1620);
        host.run("rc gen preset decoration tree f_deco");
        host.run("rc gen decoration weight f_deco 1000");
        host.run("rc reload");
        try
        {
            // Chunks 110..117 by 20..27 do not overlap the natural test's square, so they are new
            // chunks here.
            chunks(host, 110, 20, 8);
            host.run("tick 40");
            placed(host.run("rc worldgen recent"), "f_deco");
            // (?s) lets .* cross line breaks, so placed= with a nonzero count may appear on any
            // line of the status.
            assertTrue(host.run("rc decoration status").matches("(?s).*placed=[1-9].*"));
        }
        finally
        {
            host.run("rc gen decoration weight f_deco 0");
            host.run("rc reload");
        }
    }

    @Test
    void grownSaplingIsReplacedByASaplingStructure()
    {
        StandInHost host = export("f_tree", 1640);
        host.run("rc gen preset sapling f_tree oak");
        // The very high weight makes f_tree the pick for the oak sapling grown below.
        host.run("rc gen sapling weight f_tree 100000");
        host.run("rc reload");
        BlockPos sapling = new BlockPos(1700, 64, 40);
        BlockPos other = new BlockPos(1710, 64, 40);
        try
        {
            host.server().overworld().setBlockAndUpdate(sapling, Blocks.OAK_SAPLING.defaultBlockState());
            // The take-over reply is checked first, then planks are searched for in a 7x5x7 box
            // centred on the sapling column over y 62..66.
            assertEquals("Growth at 1700, 64, 40 was taken over", host.run("grow 1700 64 40"));
            assertTrue(hasPlanks(host, sapling.offset(-3, -2, -3), 7));
        }
        finally
        {
            host.run("rc gen sapling weight f_tree 0");
            host.run("rc reload");
        }
        // This runs after the weight is reset, so a fresh sapling ten blocks away grows a normal
        // tree.
        host.server().overworld().setBlockAndUpdate(other, Blocks.OAK_SAPLING.defaultBlockState());
        assertEquals("A tree grew at 1710, 64, 40", host.run("grow 1710 64 40"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void dimensionRulesKeepAStructureOutOfADimension() throws ReflectiveOperationException
    {
        StandInHost host = export("f_dim", 1660);
        host.run("rc gen preset surface f_dim frequent");
        host.run("rc gen natural weight f_dim 1000");
        host.run("rc reload");
        // DIMENSION_BLACKLIST is a private static config value, so it is reached by reflection;
        // setting it changes shared config until it is emptied again in finally.
        var field = RCConfig.class.getDeclaredField("DIMENSION_BLACKLIST");
        field.setAccessible(true);
        ModConfigSpec.ConfigValue<List<? extends String>> blacklist = (ModConfigSpec.ConfigValue<List<? extends String>>) field.get(null);
        try
        {
            String found = locate(host, "f_dim");
            assertTrue(found.contains("RC locate found f_dim"), found);
            // With the overworld blacklisted, the locate still ends with an RC locate line, but
            // that line is not a find.
            blacklist.set(List.of("minecraft:overworld"));
            String refused = locate(host, "f_dim");
            assertTrue(refused.contains("RC locate ") && !refused.contains("RC locate found f_dim"), refused);
            blacklist.set(List.of());
            // A nether-only dimension rule makes locate refuse at once with no job started, so the
            // answer comes straight from host.run.
            host.run("rc gen natural dimension f_dim nether");
            host.run("rc reload");
            assertEquals("RC locate failed: RC structure 'f_dim' is not eligible in minecraft:overworld.", host.run("rc locate f_dim radius 12"));
        }
        finally
        {
            blacklist.set(List.of());
            host.run("rc gen natural weight f_dim 0");
            host.run("rc reload");
        }
    }

    /**
     * A locate runs over ticks. After the start line this ticks 20 at a time, for at most 20
     * rounds (400 ticks), until a tick's output contains "RC locate ". The start line is not
     * appended, so its own text cannot end the loop early.
     */
    private static String locate(StandInHost host, String id)
    {
        String started = host.run("rc locate " + id + " radius 12");
        assertTrue(started.startsWith("Started RC locate"), started);
        StringBuilder said = new StringBuilder();
        for (int i = 0; i < 20 && !said.toString().contains("RC locate "); i++)
        {
            said.append(host.run("tick 20"));
        }
        return said.toString();
    }

    @Test
    void locateAndGenerateFindAndQueueANaturalStructure()
    {
        StandInHost host = export("f_loc", 1680);
        host.run("rc gen preset surface f_loc frequent");
        host.run("rc gen natural weight f_loc 1000");
        host.run("rc reload");
        try
        {
            String found = locate(host, "f_loc");
            assertTrue(found.contains("RC locate found f_loc exact match"), found);
            assertEquals("RC locate failed: No RC structure id matched 'f_nosuch'.", host.run("rc locate f_nosuch"));
            // Generation previews first and queues nothing until rc confirm. Asking for 1800 300
            // gives origin 1799, 64, 299, one less in both x and z, so the 3x3 footprint's middle
            // column is the requested one.
            assertTrue(host.run("rc generate f_loc at 1800 300").startsWith("Previewing explicit RC natural generation: generate 'f_loc' at 1799, 64, 299"));
            assertTrue(host.run("rc confirm").startsWith("Queued explicit RC natural generation 'f_loc'"));
            host.run("tick 20");
            assertTrue(host.run("rc here at 1800 64 300").startsWith("This is: f_loc (source=natural, origin=1799, 64, 299"));
            // generate refuses an unknown id with a hint to list, whereas locate reports a failure
            // line.
            assertEquals("Unknown RC structure 'f_nosuch'. Try /rc list.", host.run("rc generate f_nosuch"));
        }
        finally
        {
            host.run("rc gen natural weight f_loc 0");
            host.run("rc reload");
        }
    }

    @Test
    void generatedRotatedOrMirroredStructureRunsItsCommandAndChildScriptsInItsOwnFrame()
    {
        // 3x1x3 with stone at local (0,0,0) and markers at (2,0,0): a quarter turn maps (x, z) to (2 - z, x), a mirror x to 2 - x.
        StandInHost host = TestHost.get();
        // f_gold is a single gold block. f_turned carries a command script at its marker that sets
        // diamond two blocks above itself. f_parent carries a structure script that spawns f_gold
        // at its marker. Weight 0 keeps both parents out of natural generation, so only the
        // explicit generate calls place them.
        for (String line : List.of("/setblock 1720 64 600 minecraft:gold_block", "rc select pos1 1720 64 600", "rc select pos2 1720 64 600", "rc export f_gold",
                "/setblock 1720 64 610 minecraft:stone", "rc script command set 1722 64 610 setblock ~ ~2 ~ minecraft:diamond_block",
                "rc select pos1 1720 64 610", "rc select pos2 1722 64 612", "rc export f_turned", "rc gen preset surface f_turned", "rc gen natural weight f_turned 0",
                "/setblock 1720 64 620 minecraft:stone", "rc script struc set 1722 64 620 f_gold",
                "rc select pos1 1720 64 620", "rc select pos2 1722 64 622", "rc export f_parent", "rc gen preset surface f_parent", "rc gen natural weight f_parent 0",
                "rc reload", "rc generate f_turned at 2408 600 rotate 1", "rc confirm", "rc generate f_parent at 2408 648 mirror", "rc confirm", "tick 20"))
        {
            host.run(line);
        }
        // Origins are 2407, 599 and 2407, 647. Turned, stone at (0,0) maps to (2,0), which is x
        // 2409, z 599, and the marker (2,0) maps to (2,2), so the diamond lands at 2409, 66, 601.
        // Mirrored, the marker's x of 2 becomes 0, giving gold at 2407, and the stone's x of 0
        // becomes 2, giving 2409.
        assertEquals("Block{minecraft:stone}", host.run("block 2409 64 599"));
        assertEquals("Block{minecraft:diamond_block}", host.run("block 2409 66 601"));
        assertEquals("Block{minecraft:gold_block}", host.run("block 2407 64 647"));
        assertEquals("Block{minecraft:stone}", host.run("block 2409 64 647"));
        // The child is recorded where its block stands, with the parent's mirror.
        assertTrue(host.run("rc worldgen recent").contains("placed f_gold in minecraft:overworld at 2407 64 647 transform=mirror_rot0"));
        assertTrue(host.run("rc here at 2407 64 647").contains("f_gold (source=natural, origin=2407, 64, 647, transform=mirror_rot0"));
    }

    @Test
    void worldgenDiagnosticsReportTheCatalogAndTheQueue()
    {
        StandInHost host = export("f_diag", 1700);
        host.run("rc gen preset surface f_diag frequent");
        host.run("rc reload");
        assertTrue(host.run("rc worldgen status").startsWith("RC natural generation: enabled"));
        assertTrue(host.run("rc worldgen balance").startsWith("RC balance summary."));
        assertTrue(host.run("rc worldgen catalog").startsWith("RC natural generation catalog:"));
        assertTrue(host.run("rc worldgen inspect f_diag").startsWith("RC worldgen inspect 'f_diag': eligible in current dimension minecraft:overworld."));
        // The chance is printed with its rounded reciprocal: 1/0.004 = 250 chunks.
        assertTrue(host.run("rc worldgen rates f_diag").contains("categoryAttemptChance=0.004 (~1/250 chunks)"));
        // The queue line shows the pending count over the queue's capacity.
        assertTrue(host.run("rc worldgen queue").startsWith("RC deferred worldgen queue: 0/96 pending"));
        assertTrue(host.run("rc worldgen recent").startsWith("RC deferred worldgen:"));
        assertTrue(host.run("rc worldgen stats").startsWith("RC natural live stats"));
        // sample and survey start scans that finish on later ticks, so each tick 40 must carry its
        // complete line.
        assertTrue(host.run("rc worldgen sample f_diag radius 2").startsWith("Started RC worldgen sample exact scan for f_diag"));
        String sample = host.run("tick 40");
        assertTrue(sample.contains("RC worldgen sample complete"), sample);
        assertTrue(host.run("rc worldgen survey f_diag radius 1 centers 2").startsWith("Started RC worldgen survey exact scan for f_diag"));
        String survey = host.run("tick 40");
        assertTrue(survey.contains("RC worldgen survey complete"), survey);
        // Sets f_diag's natural weight to 0 before leaving the shared host.
        host.run("rc gen natural weight f_diag 0");
        host.run("rc reload");
    }
}

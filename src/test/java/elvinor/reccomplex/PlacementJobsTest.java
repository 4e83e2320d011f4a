/*
 * Drives placement through typed commands, and in one case through the placement classes directly,
 * then reads single blocks back to check the result. Exports are built from real blocks and marker
 * selections, then placed with rotation, mirroring, raw mode or no origin, and each block is
 * checked together with its facing. Undo, clipboard copy/paste, marking and script blocks are
 * covered by their own tests. Each test works at its own x and z range in the shared overworld so
 * tests do not overwrite each other. The last test steps a phased placement by hand to show that a
 * bulk write waits until the neighbouring chunk is loaded.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.block.LegacyScriptBlockEntity;
import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyPlacementSettings;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyScriptBlockAuthoring;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.PhasedLegacyStructurePlacement;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Place, undo, copy/paste, mark and script blocks, typed as the player. */
class PlacementJobsTest
{
    private static final String AIR = "Block{minecraft:air}";
    private static final String GOLD = "Block{minecraft:gold_block}";

    /**
     * Runs the lines in order and joins their replies with newlines, so a single contains() check
     * can cover a whole sequence.
     */
    private static String run(String... lines)
    {
        StandInHost host = TestHost.get();
        StringBuilder printed = new StringBuilder();
        for (String line : lines)
        {
            printed.append(host.run(line)).append('\n');
        }
        return printed.toString();
    }

    private static String block(int x, int y, int z)
    {
        // Goes through the host's block command, whose reply carries the block id and its full
        // state properties.
        return TestHost.get().run("block " + x + " " + y + " " + z);
    }

    /** Stone, east stairs, north furnace and a negative space marker in a row; natural air and natural floor behind. */
    private static void exportDemo(String id, int z)
    {
        // The last selection covers x 2000 to 2003, y 64 to 65 and z to z+1, a 4x2x2 box that
        // holds the row, both marked cells behind it and the air above.
        run("/setblock 2000 64 " + z + " minecraft:stone",
                "/setblock 2001 64 " + z + " minecraft:oak_stairs[facing=east]",
                "/setblock 2002 64 " + z + " minecraft:furnace[facing=north]",
                "rc select pos1 2003 64 " + z, "rc select pos2 2003 64 " + z, "rc mark negative_space",
                "rc select pos1 2000 64 " + (z + 1), "rc select pos2 2000 64 " + (z + 1), "rc mark natural_air",
                "rc select pos1 2001 64 " + (z + 1), "rc select pos2 2001 64 " + (z + 1), "rc mark natural_floor",
                "rc select pos1 2000 64 " + z, "rc select pos2 2003 65 " + (z + 1));
        assertTrue(run("rc export " + id).contains("Exported RC structure '" + id + "'"));
    }

    @Test
    void placeMirroredAndRotatedTurnsFacingsKeepsNegativeSpaceClearsNaturalAirFillsFloorAndUndoRestores()
    {
        exportDemo("b_demo", 0);
        // mirror x -> 3 - x, then a quarter turn: (x, z) -> (1 - z, x'); origin 2020 64 10.
        run("/setblock 2021 64 10 minecraft:gold_block", "/setblock 2020 64 13 minecraft:gold_block");
        String placed = run("rc place b_demo rotate 1 mirror at 2020 64 10");
        assertTrue(placed.contains("Placed legacy RC structure 'b_demo' at 2020 64 10") && placed.contains("transform=mirror_rot90"), placed);
        // Stone at local (0,0): mirroring gives x 3, and the turn gives (1 - 0, 3), which is 2021
        // 64 13.
        assertEquals("Block{minecraft:stone}", block(2021, 64, 13));
        // After the mirror and the quarter turn the east-facing stairs face north and the
        // north-facing furnace faces east.
        assertEquals("Block{minecraft:oak_stairs}[facing=north,half=bottom,shape=straight,waterlogged=false]", block(2021, 64, 12));
        assertEquals("Block{minecraft:furnace}[facing=east,lit=false]", block(2021, 64, 11));
        // Gold under the negative space survives, while gold under the natural air is cleared.
        assertEquals(GOLD, block(2021, 64, 10));
        assertEquals(AIR, block(2020, 64, 13));
        // The natural floor cell (local 1,1 maps to 2020,12) becomes grass_block, and the cell
        // above it stays air.
        assertEquals("Block{minecraft:grass_block}[snowy=false]", block(2020, 64, 12));
        assertEquals(AIR, block(2020, 65, 12));

        assertTrue(run("rc undo show").contains("Latest RC undo: 'place 'b_demo' at 2020, 64, 10'"));
        // Undo puts the placed cells back to air and restores the gold that the natural air had
        // cleared.
        assertTrue(run("rc undo").contains("Undid RC operation 'place 'b_demo' at 2020, 64, 10'"));
        assertEquals(AIR, block(2021, 64, 13));
        assertEquals(AIR, block(2021, 64, 12));
        assertEquals(GOLD, block(2020, 64, 13));
        assertEquals(AIR, block(2020, 64, 12));

        assertTrue(run("rc place b_nosuch at 2020 64 10").contains("Unknown RC structure 'b_nosuch'. Try /rc list."));
        // Quarter turns outside 0 to 3 are rejected before anything is placed.
        assertTrue(run("rc place b_demo rotate 4 at 2020 64 10").contains("Rotation quarter turns must be between 0 and 3."));
    }

    @Test
    void placeWithoutAtLandsTwoBlocksInFrontOfThePlayer()
    {
        run("/setblock 2300 64 100 minecraft:gold_block", "rc select pos1 2300 64 100", "rc select pos2 2300 64 100", "rc export b_front");
        try
        {
            // The player stands at z 110 with yaw 0, and the origin lands two blocks further at z
            // 112, so yaw 0 points toward +z here.
            run("tp 2300.5 64 110.5");
            TestHost.get().player().setYRot(0.0F);
            assertTrue(run("rc place b_front").contains("at 2300 64 112"));
            assertEquals(GOLD, block(2300, 64, 112));
        }
        finally
        {
            // Other tests rely on the player standing at 0.5 64 0.5, so the position is restored
            // even if an assertion fails.
            run("tp 0.5 64 0.5");
        }
    }

    @Test
    void rawPlacementWritesMarkersAsAir()
    {
        exportDemo("b_raw", 4);
        run("/setblock 2043 64 10 minecraft:gold_block");
        // In raw mode the marker cells are written as plain air: gold under the negative space is
        // cleared and the floor cell stays air.
        assertTrue(run("rc place b_raw raw at 2040 64 10").contains("mode=raw"));
        assertEquals(AIR, block(2043, 64, 10));
        assertEquals(AIR, block(2041, 64, 11));
        // Without a transform the furnace keeps its exported north facing.
        assertEquals("Block{minecraft:furnace}[facing=north,lit=false]", block(2042, 64, 10));
    }

    @Test
    void copyPasteRotatesTheClipboardAndCopyToNewIdPlacesTheSame()
    {
        // The selection is two wide along x and two high, with the glass above the chest.
        run("/setblock 2100 64 20 minecraft:oak_stairs[facing=north]", "/setblock 2101 64 20 minecraft:chest[facing=south]",
                "/setblock 2101 65 20 minecraft:glass", "rc select pos1 2100 64 20", "rc select pos2 2101 65 20");
        assertTrue(run("rc copy").contains("Copied RC selection to clipboard"));
        // A half turn swaps the two x columns, so the stairs land at 2121 and the chest at 2120,
        // each with its facing reversed.
        assertTrue(run("rc paste 2120 64 20 rotate 2").contains("Pasted RC clipboard at 2120, 64, 20"));
        assertEquals("Block{minecraft:oak_stairs}[facing=south,half=bottom,shape=straight,waterlogged=false]", block(2121, 64, 20));
        assertEquals("Block{minecraft:chest}[facing=north,type=single,waterlogged=false]", block(2120, 64, 20));
        assertEquals("Block{minecraft:glass}", block(2120, 65, 20));
        assertTrue(run("rc undo").contains("Undid RC operation 'paste clipboard at 2120, 64, 20'"));
        assertEquals(AIR, block(2120, 64, 20));

        // The export is taken from the same selection, which still holds the original blocks at x
        // 2100 to 2101.
        run("rc export b_src");
        assertTrue(run("rc copy b_src b_copy").contains("Copied RC structure 'b_src' to editable config structure 'b_copy'."));
        assertTrue(run("rc copy b_nosuch b_copy2").contains("Unknown RC structure 'b_nosuch'"));
        run("rc place b_copy at 2130 64 20");
        // The placed copy keeps the chest facing south because no transform was given.
        assertEquals("Block{minecraft:chest}[facing=south,type=single,waterlogged=false]", block(2131, 64, 20));
    }

    @Test
    void markFillsTheSelectionSmartFloorPutsFloorUnderOverhangsAndUndoRemovesMarkers()
    {
        // The smart_floor argument is limited to at most 2.
        assertTrue(run("rc mark smart_floor 3").contains("Integer must not be more than 2"));
        run("rc select pos1 2200 64 40", "rc select pos2 2202 64 40");
        // A barrier mark fills every cell of the 3x1x1 selection with generic_solid type=1.
        assertTrue(run("rc mark barrier").contains("barrier marker blocks: 3 block(s)"));
        assertEquals("Block{reccomplex:generic_solid}[type=1]", block(2202, 64, 40));
        // A repeated mark reports 0 blocks because the cells already hold the marker.
        assertTrue(run("rc mark barrier").contains("0 block(s)"));
        run("rc undo");
        assertEquals(AIR, block(2202, 64, 40));

        // A floating stone at 2200 66 50 inside a 3x4x3 box gives smart_floor an overhang to fill
        // under.
        run("/setblock 2200 66 50 minecraft:stone", "rc select pos1 2199 64 49", "rc select pos2 2201 67 51");
        // The report counts 5 natural_floor cells, including the cell under the stone and 2199 66
        // 50 beside it.
        assertTrue(run("rc mark smart_floor").contains("5 natural_floor, 0 negative_space, 0 natural_air"));
        assertEquals("Block{reccomplex:generic_solid}[type=0]", block(2200, 65, 50));
        assertEquals("Block{reccomplex:generic_solid}[type=0]", block(2199, 66, 50));
        run("rc undo");
        assertEquals(AIR, block(2200, 65, 50));

        run("rc select pos1 2210 63 60", "rc select pos2 2214 67 64");
        // The selection is 5x5x5, or 125 cells, and smart marks 49 of them negative_space and 1
        // natural_air.
        assertTrue(run("rc mark smart").contains("0 natural_floor, 49 negative_space, 1 natural_air"));
        assertEquals("Block{reccomplex:generic_space}[type=1,visible=true]", block(2212, 66, 62));
        assertEquals(AIR, block(2212, 65, 62));
    }

    @Test
    void spawnScriptRunsItsCommandWhereTheStructurePutsItAndRedstoneScriptRunsWhenPowered()
    {
        // The script marker's command uses ~ ~2 ~, so it aims two blocks above wherever the marker
        // ends up.
        run("rc script command set 2250 64 80 setblock ~ ~2 ~ minecraft:gold_block", "/setblock 2251 64 80 minecraft:stone",
                "rc select pos1 2250 64 80", "rc select pos2 2251 64 80", "rc export b_script");
        // No gold appears above the source marker, so exporting does not run the command.
        assertEquals(AIR, block(2250, 66, 80));
        assertFalse(run("rc place b_script at 2260 64 80").contains("UNRESOLVED_NBT"));
        assertEquals(AIR, block(2260, 64, 80));
        assertEquals("Block{minecraft:stone}", block(2261, 64, 80));
        // The command ran at the placed marker's position, and the marker cell itself was left as
        // air.
        assertEquals(GOLD, block(2260, 66, 80));

        ServerLevel level = TestHost.get().server().overworld();
        BlockPos marker = new BlockPos(2250, 64, 90);
        // The marker is built directly, with one command of weight 1.0 and trigger settings that
        // the next assertion shows make the placed copy redstone-triggerable.
        level.setBlock(marker, RCBlocks.WEIGHTED_COMMAND_BLOCK.get().defaultBlockState(), 3);
        ((LegacyScriptBlockEntity) level.getBlockEntity(marker)).importLegacy(LegacyScriptBlockAuthoring.commandMarker(
                List.of(new LegacyScriptBlockAuthoring.CommandSpec("setblock ~ ~2 ~ minecraft:diamond_block", 1.0)),
                new LegacyScriptBlockAuthoring.TriggerSettings(false, true, false)));
        run("rc select pos1 2250 64 90", "rc select pos2 2250 64 90", "rc export b_redstone", "rc place b_redstone at 2260 64 90");
        assertTrue(level.getBlockEntity(new BlockPos(2260, 64, 90)) instanceof LegacyScriptBlockEntity script && script.redstoneTriggerable());
        assertEquals("Block{reccomplex:weighted_command_block}", block(2260, 64, 90));
        assertEquals(AIR, block(2260, 66, 90));
        // Three ticks after the redstone block is set, the command has still not run.
        run("/setblock 2261 64 90 minecraft:redstone_block", "tick 3");
        assertEquals(AIR, block(2260, 66, 90));
        run("tick");
        // It runs on the next tick and places the diamond block two blocks above the placed
        // marker.
        assertEquals("Block{minecraft:diamond_block}", block(2260, 66, 90));
    }

    @Test
    void rotatedOrMirroredPlacementRunsTheRootsCommandAndChildScriptsInItsOwnFrame()
    {
        // 3x1x3 with stone at local (0,0,1) and markers at (2,0,0): a quarter turn maps (x, z) to (2 - z, x), a mirror x to 2 - x.
        run("/setblock 2300 64 101 minecraft:stone", "rc script command set 2302 64 100 setblock ~ ~2 ~ minecraft:diamond_block",
                "rc select pos1 2300 64 100", "rc select pos2 2302 64 102", "rc export b_turned", "rc place b_turned rotate 1 at 2320 64 100");
        // Stone at local (0,0,1) turns to (2 - 1, 0), which is block 2321 64 100.
        assertEquals("Block{minecraft:stone}", block(2321, 64, 100));
        // The marker at local (2,0,0) turns to (2,2), block 2322 64 102, and its command runs two
        // blocks above it in the turned frame.
        assertEquals("Block{minecraft:diamond_block}", block(2322, 66, 102));

        run("/setblock 2300 64 110 minecraft:gold_block", "rc select pos1 2300 64 110", "rc select pos2 2300 64 110", "rc export b_child",
                "/setblock 2300 64 120 minecraft:stone", "rc script struc set 2302 64 120 b_child",
                "rc select pos1 2300 64 120", "rc select pos2 2302 64 122", "rc export b_parent", "rc place b_parent mirror at 2320 64 120");
        // The mirror maps the struc marker at local x 2 to x 0, so the child's gold lands at 2320
        // and the parent's stone moves from x 0 to 2322.
        assertEquals(GOLD, block(2320, 64, 120));
        assertEquals("Block{minecraft:stone}", block(2322, 64, 120));
    }

    @Test
    void outOfHeightCellsAreSkippedAndBulkWritesOfStairsWaitForTheNeighbourChunk() throws Exception
    {
        run("/setblock 2000 64 120 minecraft:stone", "/setblock 2000 65 120 minecraft:oak_stairs[facing=east]",
                "rc select pos1 2000 64 120", "rc select pos2 2000 65 120", "rc export b_tall");
        // At origin y 319 the upper cell would be at y 320 and is skipped, so only 1 block is
        // placed.
        assertTrue(run("rc place b_tall at 2030 319 30").contains("(1 blocks,"));
        assertEquals("Block{minecraft:stone}", block(2030, 319, 30));

        // x 2239 is the east edge of chunk 139; chunk 140 at z 200 has never been loaded.
        ServerLevel level = TestHost.get().server().overworld();
        BlockPos origin = new BlockPos(2239, 64, 200);
        // Reading a block state here loads the origin's chunk (139, 12), while the chunk to the
        // east stays unloaded.
        level.getBlockState(origin);
        LegacyConversionReport report = new LegacyConversionReport();
        // Loading through the library and stepping by hand makes the stalled step visible, which a
        // command placement would hide.
        LegacyStructure structure = new LegacyStructureLibrary(new ZipLegacyStructureLoader()).load("b_tall", report).orElseThrow();
        PhasedLegacyStructurePlacement placement = new PhasedLegacyStructurePlacement(structure,
                LegacyBlockCollectionReader.read(structure.worldData()), new VanillaLegacyBlockStateResolver(),
                LegacyPlacementTarget.serverBulk(level), origin, LegacyPlacementSettings.compatibility(), report);
        // The first step places the stone but stops before the stairs, because their neighbour
        // chunk is not loaded and the write is not safe yet.
        PhasedLegacyStructurePlacement.StepResult stalled = placement.step(100);
        assertTrue(stalled.waitingForSafeWrite() && !stalled.complete());
        assertEquals("Block{minecraft:stone}", block(2239, 64, 200));
        assertEquals(AIR, block(2239, 65, 200));
        // Loading chunk (140, 12) lets the waiting stair write go ahead.
        level.getChunk(140, 12);
        // Up to 20 further steps are allowed, and the loop stops as soon as a step reports
        // completion.
        for (int i = 0; i < 20 && !placement.step(100).complete(); i++)
        {
        }
        assertEquals(2, placement.result().blocksPlaced());
        assertTrue(block(2239, 65, 200).startsWith("Block{minecraft:oak_stairs}[facing=east"));
        // Once the placement is complete, a further step no longer reports a wait.
        assertFalse(placement.step(1).waitingForSafeWrite());
    }
}

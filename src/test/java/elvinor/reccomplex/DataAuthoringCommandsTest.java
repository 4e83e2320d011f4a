/*
 * Runs the authoring commands as typed lines and checks both their replies and what they write to
 * disk. export selects and exports a box of flat terrain, active resolves a file in the active
 * structures folder of the test config, and structureJson reads structure.json back out of an
 * exported .rcst zip; AuthoringRulesTest reuses these helpers. Each test works at its own x. Edits
 * are checked both through the show commands and through the written files, so an edit that
 * changes memory but not the file fails here.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/**
 * The authoring commands, typed as the operator player, on structures exported
 * with rc select + rc export in the region x 4000..4300.
 */
class DataAuthoringCommandsTest
{
    /** Exports the 3x4x3 box of flat terrain at x..x+2, y 62..65, z 0..2 as the given id. */
    static StandInHost export(String id, int x)
    {
        // The box is 3 wide (x..x+2), 4 tall (y 62..65) and 3 deep (z 0..2). The tests space their
        // x values at least 4 apart so that exports and markers do not overlap.
        StandInHost host = TestHost.get();
        host.run("rc select pos1 " + x + " 62 0");
        host.run("rc select pos2 " + (x + 2) + " 65 2");
        assertTrue(host.run("rc export " + id).contains("Exported RC structure '" + id + "'"));
        return host;
    }

    static Path active(String file)
    {
        // The path is resolved under the test host's config directory.
        return TestHost.configDir().resolve("reccomplex/structures/active/" + file);
    }

    /** The structure.json inside the exported .rcst, as written back by the edits. */
    static String structureJson(String id) throws IOException
    {
        // Only the structure.json entry is read. The zip and the stream are both closed by
        // try-with-resources, and the bytes are decoded as UTF-8.
        try (ZipFile zip = new ZipFile(active(id + ".rcst").toFile()); InputStream in = zip.getInputStream(zip.getEntry("structure.json")))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void metadataEditsAreWrittenBackToTheRcst() throws IOException
    {
        StandInHost host = export("d_meta", 4000);
        assertTrue(host.run("rc meta set comment d_meta A tiny test").contains("set comment to 'A tiny test'"));
        // Both meta and metadata are accepted as the command name.
        host.run("rc metadata set rotatable d_meta false");
        // The natural_surface edit lands in the file as generationCategory rare, and the weight
        // edit as generationWeight 2.5.
        host.run("rc metadata generation natural_surface d_meta rare");
        host.run("rc meta generation weight d_meta 2.5");
        String json = structureJson("d_meta");
        assertTrue(json.contains("\"comment\": \"A tiny test\"") && json.contains("\"rotatable\": false"), json);
        assertTrue(json.contains("\"generationCategory\": \"rare\"") && json.contains("\"generationWeight\": 2.5"), json);
        assertTrue(host.run("rc meta show d_meta").contains("rotatable=false"));
        // An unknown id gets a hint to list structures instead of a failure trace.
        assertEquals("Unknown RC structure 'd_nometa'. Try /rc list.", host.run("rc meta show d_nometa"));
    }

    @Test
    void genEditsNaturalSaplingDecorationAndVillageEntries() throws IOException
    {
        StandInHost host = export("d_gen", 4004);
        // The surface preset sets category decoration, as show reports.
        host.run("rc gen preset surface d_gen");
        host.run("rc gen natural weight d_gen 2");
        host.run("rc gen rules natural biome block d_gen plains");
        // minecraft is loaded and nosuchmod is not, so this dependency expression matches.
        host.run("rc gen expr dependency d_gen minecraft & !nosuchmod");
        String show = host.run("rc gen show d_gen");
        assertTrue(show.contains("naturalPresent=true, category=decoration, weight=2.000"), show);
        assertTrue(show.contains("block biome minecraft:plains") && show.contains("matches=true"), show);
        // A sapling preset removes the natural entry (naturalPresent=false afterwards), while the
        // village preset added next keeps the sapling entry.
        host.run("rc gen preset sapling d_gen spruce");
        host.run("rc gen sapling weight d_gen 3");
        host.run("rc gen preset village d_gen plains");
        host.run("rc gen village front d_gen east");
        show = host.run("rc gen show d_gen");
        assertTrue(show.contains("naturalPresent=false") && show.contains("Sapling: present=true, supported=true, weight=3.000"), show);
        assertTrue(show.contains("Village: present=true, supported=true, weight=1.000, front=east"), show);
        // The front is stored in the JSON in upper case.
        assertTrue(structureJson("d_gen").contains("\"front\": \"EAST\""));
        // An unknown sapling type is rejected, and the reply lists the supported types.
        assertEquals("Unknown sapling type 'palm'. Supported saplings: oak, spruce, birch, jungle, acacia, dark_oak.", host.run("rc gen preset sapling d_gen palm"));
    }

    @Test
    void transformPresetsEditsAndClearsTransformerMetadata() throws IOException
    {
        StandInHost host = export("d_xform", 4008);
        host.run("rc transform preset blend d_xform");
        // The heavy ruins preset plus max_decay 0.7 shows as direction DOWN with decay 0.0..0.7.
        host.run("rc transform preset ruins d_xform heavy");
        host.run("rc transform edit d_xform ruins max_decay 0.7");
        // A blend distance of 6 is stored as naturalExpansionDistance 6.0.
        host.run("rc transform edit d_xform blend distance 6");
        assertTrue(host.run("rc transform show d_xform").contains("blend=true, naturalAir=false, preserveAir=false, ruins=true, ruinsDetail=direction=DOWN, decay=0.0..0.7"));
        assertTrue(structureJson("d_xform").contains("\"naturalExpansionDistance\": 6.0"));
        // Clearing ruins leaves the blend transformer set.
        host.run("rc transform clear d_xform ruins");
        assertTrue(host.run("rc transform show d_xform").contains("blend=true, naturalAir=false, preserveAir=false, ruins=false"));
        // "all" is not a clear target; the target that clears everything is all_supported.
        assertEquals("Unknown transformer clear target 'all'. Supported targets: blend, natural_air, preserve_air, ruins, all_supported.", host.run("rc transform clear d_xform all"));
    }

    @Test
    void struclistAuthorsWeightedMembershipsInTheChildren() throws IOException
    {
        StandInHost host = export("d_slA", 4012);
        export("d_slB", 4016);
        host.run("rc struclist add d_pool d_slA");
        host.run("rc struclist add d_pool d_slB");
        // d_slA keeps the default weight 1, so with d_slB at 4 the total is 5.000.
        host.run("rc struclist weight d_pool d_slB 4");
        host.run("rc struclist front d_pool d_slB west");
        String show = host.run("rc struclist show d_pool");
        assertTrue(show.startsWith("Structure list 'd_pool': 2 member(s), total weight 5.000"), show);
        assertTrue(show.contains("- d_slB weight 4.000 shift 0 0 0 front west"), show);
        assertTrue(host.run("rc struclist list d_pool").contains("- d_pool: 2 member(s)"));
        // The membership is written into the child's own structure.json.
        assertTrue(structureJson("d_slB").contains("d_pool"));
        // A list exists only through its members, so an unused list name is unknown.
        assertEquals("Unknown structure list 'd_nopool'. Lists are created by adding their first child; try /rc struclist list.", host.run("rc struclist show d_nopool"));
    }

    @Test
    void scriptMarkersAreAuthoredAndFoundNearby()
    {
        StandInHost host = export("d_child", 4020);
        // The marker at x 4024 is just past the exported box at 4020..4022.
        assertTrue(host.run("rc script struc set 4024 64 0 d_child").contains("child=d_child, shift=0, 0, 0"));
        assertTrue(host.run("rc script struc shift 4024 64 0 1 2 3").contains("child=d_child, shift=1, 2, 3"));
        // Weights 1 and 2 are listed as 1.0 and 2.0, in the order they were added.
        host.run("rc script command add 4026 64 0 1 say hello");
        host.run("rc script command add 4026 64 0 2 say world");
        assertEquals("Command marker at 4026, 64, 0 has 2 entries:\n1. weight=1.0 say hello\n2. weight=2.0 say world", host.run("rc script command list 4026 64 0"));
        try
        {
            // The block position 4025 64 10 is about 10.05 blocks from both markers (sqrt(1 +
            // 100)), which is inside radius 12. The finally block moves the player back whatever
            // the result.
            host.run("tp 4025.5 64 10.5");
            String nearby = host.run("rc scriptblocks nearby 12");
            assertTrue(nearby.startsWith("Modern RC script blocks within 12 blocks of 4025, 64, 10: 2."), nearby);
            assertTrue(nearby.contains("4024, 64, 0 id=reccomplex:spawn_script") && nearby.contains("4026, 64, 0 id=reccomplex:weighted_command_block"), nearby);
        }
        finally
        {
            host.run("tp 0.5 64 0.5");
        }
        // Nothing was set at 4028, so show reports no marker.
        assertEquals("No RC script marker at 4028, 64, 0.", host.run("rc script show 4028 64 0"));
    }

    @Test
    void lootMarksAPlacedChestAndWritesRcigGenerators() throws IOException
    {
        StandInHost host = TestHost.get();
        // The chest is used against 4030 63 0 and stands at 4030 64 0, where every container
        // command below points.
        assertEquals("Use: SUCCESS", host.run("use minecraft:chest on 4030 63 0"));
        assertTrue(host.run("rc loot create d_loot").contains("Created editable RC inventory generator 'd_loot'"));
        host.run("rc loot entry add d_loot minecraft:apple 1 3 2");
        // A range of 1 2 shows as 1-2 items.
        host.run("rc loot set range d_loot 1 2");
        assertEquals("d_loot: 1-2 items, 1 entries\n1. minecraft:apple x1-3 weight 2", host.run("rc loot show d_loot"));
        // The generator is written as an .rcig file in the active folder.
        assertTrue(Files.readString(active("d_loot.rcig")).contains("minecraft:apple"));
        host.run("rc loot container rcig 4030 64 0 d_loot single");
        assertEquals("RC loot marker: d_loot [single]", host.run("rc loot container show 4030 64 0"));
        host.run("rc loot container vanilla 4030 64 0 minecraft:chests/simple_dungeon");
        assertEquals("Vanilla loot: minecraft:chests/simple_dungeon", host.run("rc loot container show 4030 64 0"));
        // A marker set on top of an unrolled loot table is undone back to that table.
        host.run("rc loot container rcig 4030 64 0 d_loot");
        host.run("rc undo");
        assertEquals("Vanilla loot: minecraft:chests/simple_dungeon", host.run("rc loot container show 4030 64 0"));
        // A block with no container entity is reported as such.
        assertEquals("No container at 4031, 64, 0.", host.run("rc loot container show 4031 64 0"));
        host.run("rc loot delete d_loot");
        // Deleting the generator removes its file.
        assertFalse(Files.exists(active("d_loot.rcig")));
    }

    /** The distinct item ids in the chest at x 64 0. */
    private static Set<String> chestItems(int x)
    {
        // The block entity at the position is cast to Container, so the lookup throws if no
        // container stands there. Only the distinct ids of non-empty slots are collected; counts
        // and duplicates are dropped.
        Container chest = (Container) TestHost.get().server().overworld().getBlockEntity(new BlockPos(x, 64, 0));
        return IntStream.range(0, chest.getContainerSize()).mapToObj(chest::getItem).filter(stack -> !stack.isEmpty())
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).collect(Collectors.toSet());
    }

    @Test
    void aMarkedChestInAnExportIsFilledAtPlacementWithTheEditedGenerator()
    {
        StandInHost host = TestHost.get();
        host.run("use minecraft:chest on 4040 63 0");
        host.run("rc loot create d_gems");
        host.run("rc loot entry add d_gems minecraft:diamond 1 1 1");
        // The marker is set before the export, so it is carried into d_lootbox along with the
        // chest.
        host.run("rc loot container rcig 4040 64 0 d_gems");
        host.run("rc select pos1 4040 64 0");
        host.run("rc select pos2 4040 64 0");
        host.run("rc export d_lootbox");
        host.run("rc place d_lootbox at 4042 64 0");
        assertEquals(Set.of("minecraft:diamond"), chestItems(4042));
        // The marker is resolved at each placement. After the update the second chest gets
        // emerald, while the first placement got diamond.
        host.run("rc loot entry update d_gems 1 minecraft:emerald 1 1 1");
        host.run("rc place d_lootbox at 4044 64 0");
        assertEquals(Set.of("minecraft:emerald"), chestItems(4044));
    }
}

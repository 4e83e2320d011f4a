/*
 * Drives the test server through typed /rc commands and checks what they print about the .rcst
 * files in the active structures folder. Each test puts files there by exporting a selection,
 * copying the bundled SmallFortRuins, or writing a hand-built legacy block collection, then runs
 * rc reload so the cached catalog sees them. All tests share one host and one folder, so each uses
 * its own id prefix (a_j3, a_j4, a_k4) and filters by it. The fort copy, the broken file and the
 * missing-block replacement are removed afterwards so later reloads and counts stay unchanged.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureWriter;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The library and inspection commands read the structure files. */
class LibraryCommandsTest
{
    /**
     * Every export, copy and writer call in these tests saves into this folder under the host's
     * config directory.
     */
    private static Path activeDir()
    {
        return TestHost.configDir().resolve("reccomplex/structures/active");
    }

    private static void assertContains(String expected, String output)
    {
        // Passing the output as the failure message shows the whole command reply when the
        // fragment is absent.
        assertTrue(output.contains(expected), output);
    }

    @Test
    void listInfoRandomLastAndReloadReadTheStructureFiles() throws Exception
    {
        var host = TestHost.get();
        // A single plank inside the box selected next, so info later counts 1 solid cell and 11
        // air cells.
        host.server().overworld().setBlock(new BlockPos(1020, 64, 20), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        host.run("rc select pos1 1020 64 20");
        host.run("rc select pos2 1022 65 21");
        assertContains("Exported RC structure 'a_j3_hut'", host.run("rc export a_j3_hut"));

        // At this point only the exported hut matches the filter, so the page reads 1-1 of 1.
        assertContains("(1-1 of 1): a_j3_hut", host.run("rc list filter a_j3"));
        // The size comes from the selection corners: 1022-1020+1 = 3, 65-64+1 = 2, 21-20+1 = 2,
        // giving 3x2x2 = 12 positions.
        assertTrue(host.run("rc info a_j3_hut").startsWith("RC structure info 'a_j3_hut': 3x2x2 (12 positions, 1 solid, 11 air)"));
        assertEquals("Unknown RC structure 'a_j3_nosuch'. Try /rc list.", host.run("rc info a_j3_nosuch"));
        assertContains("filter 'a_j3': a_j3_hut (1 candidate(s)).", host.run("rc random a_j3"));
        assertEquals("No RC structures found for filter 'a_j3_nosuch'.", host.run("rc random a_j3_nosuch"));
        // rc last names the structure that the info and random commands above just browsed.
        assertTrue(host.run("rc last").startsWith("Last browsed RC structure: a_j3_hut."));

        // A file dropped into the folder is listed once the catalog is reloaded.
        Files.copy(activeDir().resolve("a_j3_hut.rcst"), activeDir().resolve("a_j3_copy.rcst"));
        // The copied file is not listed yet, because the catalog stays cached until rc reload
        // runs.
        assertContains("(1-1 of 1): a_j3_hut", host.run("rc list filter a_j3"));
        assertContains("Reloaded legacy RC structure catalog caches.", host.run("rc reload"));
        // After the reload both files are listed in name order, so the copy comes before the hut.
        assertContains("(1-2 of 2): a_j3_copy, a_j3_hut", host.run("rc list filter a_j3"));
    }

    @Test
    void theBundledStructureIsReadOnlyAndItsCopyIsEditable() throws Exception
    {
        var host = TestHost.get();
        // The bundled structure is available without any export, and check reports its generation
        // metadata.
        assertContains("Generation metadata: natural.", host.run("rc check SmallFortRuins"));
        // A bundled id refuses edits, but its config copy under a new id accepts the same meta
        // command.
        assertContains("bundled structures are read-only", host.run("rc meta set comment SmallFortRuins A ruin"));
        assertContains("Copied RC structure 'SmallFortRuins' to editable config structure 'a_fort'.", host.run("rc copy SmallFortRuins a_fort"));
        assertContains("set comment to 'A ruin'", host.run("rc meta set comment a_fort A ruin"));
        // Deleting the copy and reloading keeps a_fort out of later listings in the shared folder.
        Files.delete(activeDir().resolve("a_fort.rcst"));
        host.run("rc reload");
    }

    @Test
    void checkAuditAndMissingReportAnUnknownLegacyBlockAndItsReplacement() throws Exception
    {
        var host = TestHost.get();
        // The list position is the block id used in blockInts: 0 is minecraft:wool and 1 is
        // a_mod:a_block.
        ListTag mapping = new ListTag();
        mapping.add(StringTag.valueOf("minecraft:wool"));
        mapping.add(StringTag.valueOf("a_mod:a_block"));
        CompoundTag collection = new CompoundTag();
        // 3x1x1 is three cells, matching the three blockInts and the three metadata bytes.
        collection.putInt("width", 3);
        collection.putInt("height", 1);
        collection.putInt("length", 1);
        collection.put("mapping", mapping);
        CompoundTag blocks = new CompoundTag();
        blocks.putIntArray("blockInts", new int[] {0, 1, 1});
        collection.put("blocks", blocks);
        // Each cell pairs its blockInt with the metadata byte at the same index, so both
        // a_mod:a_block cells carry metadata 3 and the reports show them as a_mod:a_block@3.
        collection.putByteArray("metadata", new byte[] {14, 3, 3});
        CompoundTag worldData = new CompoundTag();
        worldData.put("blockCollection", collection);
        // A real archive next to a file that is not a zip, so the audit finds one loadable
        // structure and one failed load.
        new LegacyStructureWriter().write(new LegacyStructure("test", "a_j4_old", "{\"generationInfos\":[]}", worldData), activeDir().resolve("a_j4_old.rcst"));
        Path broken = activeDir().resolve("a_j4_broken.rcst");
        Files.writeString(broken, "not a zip");
        // Without this reload the catalog would know neither new file.
        host.run("rc reload");
        try
        {
            String check = host.run("rc check a_j4_old");
            // a_mod:a_block has no modern block, so both of its cells fall back to air: the wool
            // cell is the 1 solid cell, the fallbacks are the 2 air cells, and the wool state plus
            // a_mod:a_block@3 make 2 unique legacy states.
            assertContains("3x1x1 (3 positions, 1 solid, 2 air, 2 fallback blocks, 2 unique legacy states)", check);
            assertContains("- MISSING_BLOCK a_mod:a_block: metadata=3;", check);
            String audit = host.run("rc audit filter a_j4");
            // The broken file is counted as failed=1 and not as a structure, so only 1 structure
            // is reported.
            assertContains("1 structure(s), failed=1, actionable warning notes=1", audit);
            assertContains("Failed loads: a_j4_broken (", audit);
            assertContains("- a_mod:a_block@3: 2 block(s), replacement=air fallback", host.run("rc missing one a_j4_old"));

            // The first line of the dump reply is a summary and the second is the path of the file
            // it wrote, which is read back below.
            String[] dump = host.run("rc missing dump a_j4").split("\n");
            assertContains("1 structure(s), failed=1, 2 missing block position(s) in 1 legacy state(s).", dump[0]);
            assertContains("a_mod:a_block@3", Files.readString(Path.of(dump[1])));

            // Once the replacement is set, both fallback cells resolve to stone, so check then
            // counts 3 solid cells and 0 air.
            assertEquals("Set missing block replacement: a_mod:a_block@3 -> minecraft:stone.", host.run("rc missing set a_mod:a_block@3 minecraft:stone"));
            assertContains("replacement=minecraft:stone", host.run("rc missing one a_j4_old"));
            assertContains("(3 positions, 3 solid, 0 air", host.run("rc check a_j4_old"));
            // A set without a target state answers only with the usage line.
            assertEquals("Usage: /rc missing set <legacyId[@metadata]> <modernBlockState>", host.run("rc missing set nonsense"));
        }
        finally
        {
            // The replacement and the broken file affect every later command on the shared host,
            // so they are removed in finally even when an assertion fails.
            host.run("rc missing clear a_mod:a_block@3");
            Files.delete(broken);
            host.run("rc reload");
        }
    }

    @Test
    void unknownIdWithPropertiesIsMissingAndARenamedOnePlaces() throws Exception
    {
        var host = TestHost.get();
        // This mapping is a compound keyed by decimal index strings; using mapping.size() as the
        // key numbers the four entries "0" to "3".
        CompoundTag mapping = new CompoundTag();
        for (String id : new String[] {"a_mod:a_machine", "minecraft:web", "minecraft:tallgrass", "minecraft:wooden_door"})
        {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", id);
            entry.put("properties", new CompoundTag());
            mapping.put(Integer.toString(mapping.size()), entry);
        }
        // Above the row: air, and the door's upper half without a state.
        mapping.putString("4", "minecraft:air");
        // Entries 4 and 5 are plain id strings rather than id-plus-properties compounds, so both
        // mapping shapes are read in one structure.
        mapping.putString("5", "minecraft:wooden_door");
        CompoundTag collection = new CompoundTag();
        collection.putInt("width", 4);
        collection.putInt("height", 2);
        collection.putInt("length", 1);
        collection.put("mapping", mapping);
        CompoundTag blocks = new CompoundTag();
        // Cells run x first and then y: index 3 is the door at x 3 of the bottom row, and index 7
        // (mapping 5) is x 3, y 1, which becomes block 1033 65 30 below.
        blocks.putIntArray("blockInts", new int[] {0, 1, 2, 3, 4, 4, 4, 5});
        collection.put("blocks", blocks);
        // The only nonzero metadata is on the upper door cell, which is later checked to place
        // with half=upper.
        collection.putByteArray("metadata", new byte[] {0, 0, 0, 0, 0, 0, 0, 8});
        CompoundTag worldData = new CompoundTag();
        worldData.put("blockCollection", collection);
        new LegacyStructureWriter().write(new LegacyStructure("test", "a_k4_props", "{\"generationInfos\":[]}", worldData), activeDir().resolve("a_k4_props.rcst"));
        host.run("rc reload");
        // The unknown mod id is still reported missing even though it has a properties tag.
        assertContains("- a_mod:a_machine@0: 1 block(s), replacement=air fallback", host.run("rc missing one a_k4_props"));
        // At this origin the cells at x 1 to 3 land on 1031 to 1033, where the renamed vanilla ids
        // web, tallgrass and wooden_door appear as cobweb, short_grass and oak_door.
        host.run("rc place a_k4_props at 1030 64 30");
        assertEquals("Block{minecraft:cobweb}", host.run("block 1031 64 30"));
        assertEquals("Block{minecraft:short_grass}", host.run("block 1032 64 30"));
        assertContains("Block{minecraft:oak_door}[half=upper", host.run("block 1033 65 30"));
    }
}

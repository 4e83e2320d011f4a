/*
 * Drives the authoring commands as typed text through the shared test host and checks the exact
 * replies and the blocks they leave in the world. Each test uses its own x range (3100, 3110, …
 * 3150), so placements from one test do not land on another's. Selection, pending preview and
 * clipboard persist between commands, so order matters within a test: both corners are set before
 * export or copy, and a preview stays pending until confirm or cancel consumes it. The private
 * helpers at the end write small NBT schematic files for the import tests.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.client.LegacySelectionClientState;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipFile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Help and status, rc here, preview, selection, export and schematics, typed into the launcher as the operator player. */
class AuthoringCommandsTest
{
    private static String run(String line)
    {
        // Every command goes through the one host instance, and its reply text is what the tests
        // compare, either exactly or by prefix.
        return TestHost.get().run(line);
    }

    /** Selects the box between the two corners and exports it under the id. */
    private static void export(String id, String pos1, String pos2)
    {
        // Export works on the current selection, so both corners are set first; without them
        // export answers with the "No complete RC selection" reply checked later.
        run("rc select pos1 " + pos1);
        run("rc select pos2 " + pos2);
        // Only the prefix is checked because the reply goes on with export details after the id.
        assertTrue(run("rc export " + id).startsWith("Exported RC structure '" + id + "'"));
    }

    @Test
    void rootHelpTestAndStatusAnswer()
    {
        assertTrue(run("rc").contains("Try /rc help or /rc status."));
        assertTrue(run("rc help").contains("- /rc help place - Placement"));
        assertTrue(run("rc help place").startsWith("RC Help: Placement\n- /rc preview place <id>"));
        assertEquals("Recurrent Complex Volts 0.7.0.0 is running.", run("rc test"));
        String status = run("rc status");
        assertTrue(status.contains("discoverable structure id(s)") && status.contains("Generation bridges: natural="), status);
        // The doctor command is expected to give exactly the same text as status.
        assertEquals(status, run("rc doctor"));
        // An unknown topic is rejected by the command argument parser, so the reply is the
        // parser's error and not a help page.
        assertTrue(run("rc help nosuchtopic").startsWith("Incorrect argument for command"));
    }

    @Test
    void whatIsThisTellsTheFootprintPlacedThere()
    {
        // A one-block-wide column from y 62 to 63 is exported, so placing it at y 70 gives bounds
        // 70..71. The query at y 71 falls inside the footprint and the one at y 72 falls outside
        // it.
        export("c_here", "3100 62 100", "3100 63 100");
        assertTrue(run("rc place c_here at 3100 70 100").contains("Placed legacy RC structure 'c_here' at 3100 70 100"));
        assertEquals("This is: c_here (source=manual, origin=3100, 70, 100, transform=none, bounds=3100 70 100 -> 3100 71 100).", run("rc here at 3100 71 100"));
        assertEquals("No recorded RC structure footprint at 3100, 72, 100.", run("rc whatisthis at 3100 72 100"));
    }

    @Test
    void previewWaitsForConfirmOrCancel()
    {
        export("c_prev", "3110 63 110", "3110 63 110");
        assertTrue(run("rc preview place c_prev at 3110 70 110").startsWith("Previewing RC placement: place 'c_prev' at 3110, 70, 110"));
        // A preview leaves the world unchanged until it is confirmed, so the target is still air.
        assertEquals("Block{minecraft:air}", run("block 3110 70 110"));
        assertTrue(run("rc confirm").contains("Confirmed RC preview: place 'c_prev'"));
        assertTrue(run("block 3110 70 110").startsWith("Block{minecraft:grass_block}"));
        run("rc preview place c_prev at 3111 70 110");
        assertTrue(run("rc cancel").startsWith("Cancelled RC preview"));
        assertEquals("Block{minecraft:air}", run("block 3111 70 110"));
        // Cancel consumes the pending preview, so both a second cancel and a confirm now report
        // that nothing is pending.
        assertEquals("No RC preview is pending.", run("rc cancel"));
        assertTrue(run("rc confirm").startsWith("No RC preview is pending."));
        // Copy takes the selection left by the export helper, the single block at 3110 63 110, so
        // the confirmed paste puts grass at 3112 70 110.
        run("rc copy");
        assertTrue(run("rc preview paste 3112 70 110").startsWith("Previewing RC clipboard paste"));
        run("rc confirm");
        assertTrue(run("block 3112 70 110").startsWith("Block{minecraft:grass_block}"));
        assertEquals("Unknown legacy RC structure 'c_nosuch'. Try /rc list.", run("rc preview place c_nosuch at 3113 70 110"));
    }

    @Test
    void selectionEditsReachTheClient()
    {
        run("rc select pos1 3120 63 120");
        assertEquals(Optional.of(new BlockPos(3120, 63, 120)), LegacySelectionClientState.get().first());
        assertEquals(Optional.empty(), LegacySelectionClientState.get().second());
        run("rc select pos2 3122 65 122");
        // From 3120 63 120 and 3122 65 122, expand 1 pushes each face out by one, giving 3119 62
        // 119 to 3123 66 123, which is 5 by 5 by 5, or 125 blocks.
        assertTrue(run("rc select expand 1").startsWith("Selection expanded: 3119, 62, 119 -> 3123, 66, 123 (5x5x5, 125 blocks)."));
        // The arguments 1 0 1 shrink x and z by one on each side and leave y alone, giving x
        // 3120..3122, y 62..66 and z 120..122.
        assertTrue(run("rc select shrink 1 0 1").startsWith("Selection shrunk: 3120, 62, 120 -> 3122, 66, 122"));
        // Move adds (1, 2, 3) to both corners: 3120 62 120 becomes 3121 64 123, and 3122 66 122
        // becomes 3123 68 125.
        assertTrue(run("rc select move 1 2 3").startsWith("Selection moved: 3121, 64, 123 -> 3123, 68, 125"));
        // Only the east face (max x) moves, from 3123 to 3126, so the box becomes 6x5x3, or 90
        // blocks, and the client's second corner follows it.
        assertTrue(run("rc select resize east 3").startsWith("Selection resized east by 3: 3121, 64, 123 -> 3126, 68, 125"));
        assertEquals(Optional.of(new BlockPos(3126, 68, 125)), LegacySelectionClientState.get().second());
        assertTrue(run("rc select show").startsWith("Current RC selection: 3121, 64, 123 -> 3126, 68, 125 (6x5x3, 90 blocks)"));
        var player = TestHost.get().player();
        // The expected target is computed the same way the command must: eye position plus five
        // blocks along the look vector, then taken to the block containing that point.
        BlockPos look = BlockPos.containing(player.getEyePosition(1.0F).add(player.getLookAngle().scale(5.0)));
        assertTrue(run("rc select look pos1 5").startsWith("Selection position 1 set to " + look.getX() + ", " + look.getY() + ", " + look.getZ() + "."));
        assertEquals(Optional.of(look), LegacySelectionClientState.get().first());
        // The limit of 40 comes from the argument type, so the reply is the parser's range
        // message.
        assertTrue(run("rc select look pos1 41").startsWith("Double must not be more than 40.0"));
        assertEquals("Unknown selection face 'sideways'. Use west, east, down, up, north, or south.", run("rc select resize sideways 2"));
        run("rc select clear");
        assertEquals(Optional.empty(), LegacySelectionClientState.get().first());
        assertEquals(Optional.empty(), LegacySelectionClientState.get().second());
        // After clear, both client corners are empty and any edit that needs a full selection is
        // refused.
        assertEquals("No complete RC selection. Use /rc select pos1 and /rc select pos2 first.", run("rc select expand 1"));
    }

    @Test
    void exportWritesAStructureThatPlacesAgain() throws Exception
    {
        export("c_exp", "3130 62 130", "3131 63 131");
        // An export is a zip under the config directory's active structures folder that holds
        // structure.json and worldData.nbt.
        Path file = TestHost.configDir().resolve("reccomplex/structures/active/c_exp.rcst");
        try (ZipFile zip = new ZipFile(file.toFile()))
        {
            assertTrue(zip.getEntry("structure.json") != null && zip.getEntry("worldData.nbt") != null);
        }
        assertTrue(run("rc list c_exp").contains(": c_exp"));
        run("rc place c_exp at 3130 70 130");
        // The 2x2x2 box spans y 62..63, so placing it at y 70 puts the y 62 layer (dirt) at 70 and
        // the y 63 layer (grass) at 71.
        assertTrue(run("block 3131 70 131").startsWith("Block{minecraft:dirt}"));
        assertTrue(run("block 3131 71 131").startsWith("Block{minecraft:grass_block}"));
        // An id with path segments is rejected before any file is written.
        assertEquals("Failed to export RC structure: Export id must not contain blank, '.', or '..' path segments", run("rc export ../c_exp3"));
        run("rc select clear");
        assertEquals("No complete RC selection. Use /rc select pos1 and /rc select pos2 first.", run("rc export c_exp2"));
    }

    @Test
    void schematicsExportListPreviewAndConvert() throws Exception
    {
        run("rc select pos1 3140 63 140");
        run("rc select pos2 3141 63 141");
        assertTrue(run("rc schem export c_sch").startsWith("Exported Sponge schematic 'c_sch'"));
        Path schematics = TestHost.configDir().resolve("reccomplex/schematics");
        assertTrue(Files.isRegularFile(schematics.resolve("c_sch.schem")));
        // The legacy file goes into the game directory's schematics folder, not the config one,
        // but the listing finds all three by the prefix "c_" and shows them sorted.
        writeLegacySchematic(FMLPaths.GAMEDIR.get().resolve("schematics/c_leg.schematic"));
        writeStructureTemplate(schematics.resolve("c_tpl.nbt"));
        assertTrue(run("rc schem list c_").contains("3 file(s); showing 1-3 of 3: c_leg, c_sch, c_tpl"));

        assertTrue(run("rc schem preview c_sch at 3140 70 140").startsWith("Previewing RC schematic import: place 'c_sch'"));
        run("rc confirm");
        assertTrue(run("block 3141 70 141").startsWith("Block{minecraft:grass_block}"));
        run("rc schem preview c_leg at 3143 70 140");
        run("rc confirm");
        // The legacy file holds numeric block id 1, which the import is expected to turn into
        // stone.
        assertEquals("Block{minecraft:stone}", run("block 3143 70 140"));
        assertTrue(run("rc schem convert c_tpl c_tplconv").startsWith("Converted schematic 'c_tpl' to RC structure 'c_tplconv'"));
        run("rc place c_tplconv at 3145 70 140");
        assertEquals("Block{minecraft:stone}", run("block 3145 70 140"));

        assertEquals("Unknown RC schematic 'c_nosuch'. Try /rc schem list.", run("rc schem preview c_nosuch"));
        // Convert with only one argument answers with its usage line instead of failing.
        assertEquals("Usage: /rc schem convert <name> <id>", run("rc schem convert c_sch"));
    }

    @Test
    void schemExportThenPreviewAndConfirmKeepsItemCounts()
    {
        var level = TestHost.get().server().overworld();
        // A chest holding 5 books checks that the schematic round trip of export, preview and
        // confirm carries block entity contents along with the block.
        run("/setblock 3150 64 150 minecraft:chest");
        ((Container) level.getBlockEntity(new BlockPos(3150, 64, 150))).setItem(0, new ItemStack(Items.BOOK, 5));
        run("rc select pos1 3150 64 150");
        run("rc select pos2 3150 64 150");
        run("rc schem export c_items");
        run("rc schem preview c_items at 3150 70 150");
        run("rc confirm");
        // The stack is compared through its string form, which includes both the count and the
        // item.
        assertEquals("5 " + Items.BOOK, ((Container) level.getBlockEntity(new BlockPos(3150, 70, 150))).getItem(0).toString());
    }

    /** An "Alpha" .schematic of one stone block (numeric id 1). */
    private static void writeLegacySchematic(Path file) throws Exception
    {
        // Width, Height and Length of 1 give a volume of one, so Blocks and Data each need exactly
        // one entry.
        CompoundTag root = new CompoundTag();
        root.putString("Materials", "Alpha");
        root.putShort("Width", (short) 1);
        root.putShort("Height", (short) 1);
        root.putShort("Length", (short) 1);
        root.putByteArray("Blocks", new byte[] {1});
        root.putByteArray("Data", new byte[] {0});
        write(file, root);
    }

    /** A structure template .nbt of one stone block. */
    private static void writeStructureTemplate(Path file) throws Exception
    {
        CompoundTag root = new CompoundTag();
        // The single block refers to palette index 0 through its "state" value, which is the stone
        // entry added below.
        root.put("size", intList(1, 1, 1));
        CompoundTag stone = new CompoundTag();
        stone.putString("Name", "minecraft:stone");
        root.put("palette", list(stone));
        CompoundTag block = new CompoundTag();
        block.put("pos", intList(0, 0, 0));
        block.putInt("state", 0);
        root.put("blocks", list(block));
        write(file, root);
    }

    private static ListTag intList(int... values)
    {
        ListTag list = new ListTag();
        for (int value : values)
        {
            list.add(new IntTag(value));
        }
        return list;
    }

    private static ListTag list(CompoundTag element)
    {
        ListTag list = new ListTag();
        list.add(element);
        return list;
    }

    private static void write(Path file, CompoundTag root) throws Exception
    {
        // The target folder may not exist yet in a fresh game or config directory.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file))
        {
            // The schematic formats are read as gzip-compressed NBT, so the file is written
            // compressed.
            NbtIo.writeCompressed(root, out);
        }
    }
}

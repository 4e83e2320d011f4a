/*
 * Tests the legacy file path: writing and reading .rcst zips, loading schematics, resolving legacy
 * block ids with metadata into block states, and summarising missing blocks. legacyRow builds a
 * one-block-high row of legacy ids in the worldData layout that LegacyBlockCollectionReader reads.
 * zip writes a raw .rcst with chosen contents so that broken files can be made. resolve uses the
 * shared vanilla resolver, which has no replacement rules. Files go into a JUnit temp directory;
 * the schematic test also sets blocks in the shared server's overworld.
 */
package elvinor.reccomplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elvinor.reccomplex.legacy.LegacyBlockCollection;
import elvinor.reccomplex.legacy.LegacyBlockCollectionReader;
import elvinor.reccomplex.legacy.LegacyBlockCollectionWriter;
import elvinor.reccomplex.legacy.LegacyBlockStateResolver;
import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyMissingBlockReplacements;
import elvinor.reccomplex.legacy.LegacyMissingBlockSummary;
import elvinor.reccomplex.legacy.LegacySchematicLibrary;
import elvinor.reccomplex.legacy.LegacySchematicWriter;
import elvinor.reccomplex.legacy.LegacySelection;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyStructureCompatibilityAuditor;
import elvinor.reccomplex.legacy.LegacyStructureLibrary;
import elvinor.reccomplex.legacy.LegacyStructureLoadException;
import elvinor.reccomplex.legacy.LegacyStructureWriter;
import elvinor.reccomplex.legacy.VanillaLegacyBlockStateResolver;
import elvinor.reccomplex.legacy.ZipLegacyStructureLoader;
import elvinor.reccomplex.worldgen.LegacyNaturalGenerationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyStructureFilesTest
{
    /**
     * A version 3 structure.json with one natural generation entry, category frequent and weight
     * 2.5, which the library test expects back for every alias.
     */
    private static final String NATURAL_JSON = "{\"version\":3,\"generationInfos\":[{\"type\":\"natural\",\"id\":\"a_gen\","
            + "\"generationInfo\":{\"generationCategory\":\"frequent\",\"generationWeight\":2.5}}],\"rotatable\":true}";

    /**
     * With an empty replacement set, an unknown id resolves to air and is counted as a missing
     * block.
     */
    private static final LegacyBlockStateResolver RESOLVER = new VanillaLegacyBlockStateResolver(LegacyMissingBlockReplacements.empty());

    @TempDir
    Path root;

    /** Legacy ids in a mapping list, one per x position, each with its metadata. */
    private static LegacyStructure legacyRow(String id, String json, String[] blockIds, int[] metadata)
    {
        // Mapping index i and blockInts[i] = i put block i at x = i. The metadata is stored per
        // position, cast to a byte.
        ListTag mapping = new ListTag();
        int[] indices = new int[blockIds.length];
        byte[] meta = new byte[blockIds.length];
        for (int i = 0; i < blockIds.length; i++)
        {
            mapping.add(StringTag.valueOf(blockIds[i]));
            indices[i] = i;
            meta[i] = (byte) metadata[i];
        }
        CompoundTag collection = new CompoundTag();
        // The row is blockIds.length wide and one block high and long.
        collection.putInt("width", blockIds.length);
        collection.putInt("height", 1);
        collection.putInt("length", 1);
        collection.put("mapping", mapping);
        CompoundTag blocks = new CompoundTag();
        blocks.putIntArray("blockInts", indices);
        collection.put("blocks", blocks);
        collection.putByteArray("metadata", meta);
        CompoundTag worldData = new CompoundTag();
        // The collection sits under the blockCollection key, the same place
        // LegacyBlockCollectionWriter output is put in the round-trip test.
        worldData.put("blockCollection", collection);
        return new LegacyStructure("test", id, json, worldData);
    }

    private static BlockState resolve(String id, int metadata, LegacyConversionReport report)
    {
        // No stored state is given, so only the id and metadata decide the result.
        return RESOLVER.resolve(id, metadata, Optional.empty(), report).state();
    }

    @Test
    void writtenStructureLoadsBackByIdAndEveryAliasWithItsBlocksAndGenerationInfo() throws Exception
    {
        // Each state has non-default properties, so a round trip that dropped the facing, half or
        // axis would fail.
        List<BlockState> states = List.of(Blocks.STONE.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST).setValue(StairBlock.HALF, Half.TOP),
                Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        CompoundTag worldData = new CompoundTag();
        // The writer is given a 3x1x1 size and a function from position to state, and x selects
        // the state.
        worldData.put("blockCollection", LegacyBlockCollectionWriter.write(3, 1, 1, pos -> states.get(pos.getX())));
        LegacyStructure written = new LegacyStructure("test", "a_tower", NATURAL_JSON, worldData);
        LegacyStructureWriter writer = new LegacyStructureWriter();
        // The same structure is written directly in active, in a subfolder of active, at the root
        // and in inactive.
        writer.write(written, root.resolve("active/a_tower.rcst"));
        writer.write(written, root.resolve("active/structures/a_deep.rcst"));
        writer.write(written, root.resolve("a_loose.rcst"));
        writer.write(written, root.resolve("inactive/a_off.rcst"));
        LegacyStructureLibrary library = new LegacyStructureLibrary(new ZipLegacyStructureLoader(), List.of(root));

        List<String> ids = library.availableIds();
        assertTrue(ids.containsAll(List.of("a_tower", "a_deep", "a_loose")), ids.toString());
        // The file in inactive is not listed under either its bare or its prefixed name.
        assertFalse(ids.contains("a_off") || ids.contains("inactive/a_off"), ids.toString());
        // Ids resolve regardless of case, with or without the .rcst suffix, with either slash,
        // with the active/ prefix, and by file name alone for a nested file.
        for (String alias : new String[] {"a_tower", "A_Tower.rcst", "active/a_tower", "active\\a_tower.rcst", "active/structures/a_deep", "a_deep", "a_loose"})
        {
            LegacyStructure loaded = library.load(alias, new LegacyConversionReport()).orElseThrow(() -> new AssertionError(alias));
            assertEquals(NATURAL_JSON, loaded.structureJson(), alias);
            LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(loaded.worldData());
            for (int x = 0; x < 3; x++)
            {
                var mapping = blocks.mappingAt(x);
                // Each position is resolved from its stored id, metadata and optional state, and
                // must equal the state that was written.
                assertEquals(states.get(x), RESOLVER.resolve(mapping.blockId(), blocks.metadataAt(x), mapping.state(), new LegacyConversionReport()).state(), alias);
            }
            LegacyNaturalGenerationInfo natural = LegacyNaturalGenerationInfo.parse(loaded);
            assertTrue(natural.naturalGenerationPresent(), alias);
            assertEquals("frequent", natural.generationCategory());
            assertEquals(2.5, natural.generationWeight());
        }
        // Loading through a path alias still gives the bare file name as the id.
        assertEquals("a_tower", library.load("active/a_tower", new LegacyConversionReport()).orElseThrow().id());
        // Unlisted and unknown ids return empty rather than throwing.
        assertTrue(library.load("a_off", new LegacyConversionReport()).isEmpty());
        assertTrue(library.load("a_nothing", new LegacyConversionReport()).isEmpty());
    }

    private static void zip(Path path, String json, byte[] worldData) throws IOException
    {
        // The parent folders are created first, so the path may point into a folder that does not
        // exist yet.
        Files.createDirectories(path.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(path)))
        {
            zip.putNextEntry(new ZipEntry("structure.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            // With a null worldData only structure.json is written, which makes a file with no
            // world data.
            if (worldData != null)
            {
                zip.putNextEntry(new ZipEntry("worldData.nbt"));
                zip.write(worldData);
                zip.closeEntry();
            }
        }
    }

    @Test
    void brokenStructureFilesGiveLoadExceptionsAndAreSkipped() throws Exception
    {
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        // good is the compressed world data of a one-stone row, reused by the files whose fault
        // lies elsewhere.
        NbtIo.writeCompressed(legacyRow("x", "{}", new String[] {"minecraft:stone"}, new int[] {0}).worldData(), good);
        // The cases are: no world data, truncated JSON, a JSON array instead of an object, three
        // bytes that are not compressed NBT, and one valid file.
        zip(root.resolve("active/a_bf_noworld.rcst"), "{}", null);
        zip(root.resolve("active/a_bf_badjson.rcst"), "{\"version\":", good.toByteArray());
        zip(root.resolve("active/a_bf_array.rcst"), "[1]", good.toByteArray());
        zip(root.resolve("active/a_bf_badnbt.rcst"), "{}", new byte[] {1, 2, 3});
        zip(root.resolve("active/a_bf_fine.rcst"), "{}", good.toByteArray());
        LegacyStructureLibrary library = new LegacyStructureLibrary(new ZipLegacyStructureLoader(), List.of(root));

        for (String id : new String[] {"a_bf_noworld", "a_bf_badjson", "a_bf_array", "a_bf_badnbt"})
        {
            // A broken file makes load throw rather than return empty.
            assertThrows(LegacyStructureLoadException.class, () -> library.load(id, new LegacyConversionReport()), id);
        }
        // The audit over ids starting with a_bf_ goes on past the failures, counting the one good
        // structure and the four failed ones.
        LegacyStructureCompatibilityAuditor.Result audit = new LegacyStructureCompatibilityAuditor().audit(library, "a_bf_");
        assertEquals(1, audit.structures());
        assertEquals(4, audit.failedStructures());
    }

    @Test
    void schematicsRoundTripThroughTheSchematicLibrary() throws Exception
    {
        var level = TestHost.get().server().overworld();
        BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST).setValue(StairBlock.HALF, Half.TOP);
        BlockState log = Blocks.BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        // Three blocks with distinct properties are set inside a 2x2x2 box, and the other
        // positions keep whatever the world already holds there.
        level.setBlock(new BlockPos(1010, 64, 10), stairs, 3);
        level.setBlock(new BlockPos(1011, 65, 10), Blocks.RED_WOOL.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1010, 65, 11), log, 3);
        // The corners are given high first and low second. The written box still starts at 1010 64
        // 10 and is 2x2x2, as checked below.
        LegacySchematicWriter.Result written = new LegacySchematicWriter().export(level,
                new LegacySelection(new BlockPos(1011, 65, 11), new BlockPos(1010, 64, 10)), "sub/a_hut.schem", root, 100);
        // The subfolder in the name is kept in the written path under root.
        assertEquals(root.resolve("sub/a_hut.schem"), written.path());

        // A 2x1x2 schematic in the Alpha materials format. One of its four ids is unknown, so
        // loading it counts one missing block, and that position resolves to air.
        CompoundTag alpha = new CompoundTag();
        alpha.putString("Materials", "Alpha");
        alpha.putShort("Width", (short) 2);
        alpha.putShort("Height", (short) 1);
        alpha.putShort("Length", (short) 2);
        // Schematic order is x fastest, then z: (0,0,0) (1,0,0) (0,0,1) (1,0,1).
        alpha.putByteArray("Blocks", new byte[] {35, 53, 17, (byte) 200});
        alpha.putByteArray("Data", new byte[] {14, 6, 8, 0});
        try (OutputStream out = Files.newOutputStream(root.resolve("a_old.schematic")))
        {
            NbtIo.writeCompressed(alpha, out);
        }

        // Version 3 keeps the palette, data and block entities in a Blocks compound.
        CompoundTag v3 = new CompoundTag();
        // v3 is a single block. Its palette maps the chest to index 0, and Data holds that index.
        for (String side : new String[] {"Width", "Height", "Length"})
            v3.putShort(side, (short) 1);
        CompoundTag v3Blocks = new CompoundTag();
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:chest", 0);
        v3Blocks.put("Palette", palette);
        v3Blocks.putByteArray("Data", new byte[] {0});
        CompoundTag chest = new CompoundTag();
        // The block entity's fields sit in a nested Data compound. After loading they appear under
        // tileEntities, where CustomName is read back.
        chest.putIntArray("Pos", new int[] {0, 0, 0});
        chest.putString("Id", "minecraft:chest");
        CompoundTag chestData = new CompoundTag();
        chestData.putString("CustomName", "\"Loot\"");
        chest.put("Data", chestData);
        ListTag v3BlockEntities = new ListTag();
        v3BlockEntities.add(chest);
        v3Blocks.put("BlockEntities", v3BlockEntities);
        v3.put("Blocks", v3Blocks);
        try (OutputStream out = Files.newOutputStream(root.resolve("a_v3.schem")))
        {
            NbtIo.writeCompressed(v3, out);
        }

        LegacySchematicLibrary library = new LegacySchematicLibrary(root);
        assertEquals("\"Loot\"", library.load("a_v3", new LegacyConversionReport()).orElseThrow()
                .worldData().getListOrEmpty("tileEntities").getCompoundOrEmpty(0).getStringOr("CustomName", ""));
        // filterNames matches regardless of case, strips extensions, keeps the subfolder path and
        // covers both .schematic and .schem files; the results come back in the order shown.
        assertEquals(List.of("a_old", "a_v3", "sub/a_hut"), library.filterNames("A_"));
        LegacyStructure hut = library.load("sub/a_hut", new LegacyConversionReport()).orElseThrow();
        // The id is the file name without its folder.
        assertEquals("a_hut", hut.id());
        LegacyBlockCollection blocks = LegacyBlockCollectionReader.read(hut.worldData());
        assertEquals(List.of(2, 2, 2), List.of(blocks.width(), blocks.height(), blocks.length()));
        for (int i = 0; i < blocks.size(); i++)
        {
            var mapping = blocks.mappingAt(i);
            // Collection coordinates are offsets from the low corner 1010 64 10, so each is
            // compared with the world block it came from.
            BlockPos pos = new BlockPos(1010 + blocks.x(i), 64 + blocks.y(i), 10 + blocks.z(i));
            assertEquals(level.getBlockState(pos), RESOLVER.resolve(mapping.blockId(), blocks.metadataAt(i), mapping.state(), new LegacyConversionReport()).state(), pos.toString());
        }

        LegacyConversionReport report = new LegacyConversionReport();
        LegacyStructure old = library.load("a_old.schematic", report).orElseThrow();
        assertEquals(1, report.count(LegacyConversionReport.Kind.MISSING_BLOCK), report.entries().toString());
        blocks = LegacyBlockCollectionReader.read(old.worldData());
        List<BlockState> expected = List.of(Blocks.RED_WOOL.defaultBlockState(),
                Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH).setValue(StairBlock.HALF, Half.TOP),
                Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z),
                Blocks.AIR.defaultBlockState());
        // The x and z pairs follow the order of the Blocks array, so expected.get(i) lines up with
        // the i-th byte. index maps each pair back to its position in the collection.
        int[][] positions = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        for (int i = 0; i < 4; i++)
        {
            int index = blocks.index(positions[i][0], 0, positions[i][1]);
            var mapping = blocks.mappingAt(index);
            assertEquals(expected.get(i), RESOLVER.resolve(mapping.blockId(), blocks.metadataAt(index), mapping.state(), new LegacyConversionReport()).state(), "block " + i);
        }
    }

    @Test
    void legacyIdsWithMetadataResolveAndUnknownIdsAreReportedMissing() throws Exception
    {
        LegacyConversionReport report = new LegacyConversionReport();
        // Known ids with metadata resolve to a particular facing, half, wool colour or log axis,
        // and none of them adds a report entry.
        assertEquals(Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH).setValue(StairBlock.HALF, Half.TOP),
                resolve("stone_brick_stairs", 7, report));
        assertEquals(Blocks.COBBLESTONE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST),
                resolve("minecraft:stone_stairs", 1, report));
        assertEquals(Blocks.LIGHT_BLUE_WOOL.defaultBlockState(), resolve("minecraft:wool", 3, report));
        assertEquals(Blocks.BIRCH_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), resolve("minecraft:log", 6, report));
        assertEquals(Blocks.DARK_OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z), resolve("minecraft:log2", 9, report));
        assertEquals(Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y), resolve("minecraft:log", 12, report));
        assertEquals(Blocks.SNOW_BLOCK.defaultBlockState(), resolve("minecraft:snow", 0, report));
        assertEquals(Blocks.OAK_SAPLING.defaultBlockState(), resolve("minecraft:sapling", 8, report));
        assertFalse(report.hasEntries(), report.entries().toString());

        // An unknown id becomes air and adds one missing-block entry.
        assertEquals(Blocks.AIR.defaultBlockState(), resolve("a_mod:a_block", 3, report));
        assertEquals(1, report.count(LegacyConversionReport.Kind.MISSING_BLOCK));

        LegacyStructure structure = legacyRow("a_missing", "{}",
                new String[] {"a_mod:a_block", "minecraft:wool", "a_mod:a_block", "a_mod:a_block", "a_mod:other"},
                new int[] {3, 14, 3, 5, 0});
        // A rule exists only for a_block with metadata 3. The missing positions are two a_block@3,
        // one a_block@5 and one a_mod:other; wool is known and not counted. That makes 4 positions
        // in 3 states, with a_block@3 on top at count 2 and its stone replacement. A state with no
        // rule is labelled air fallback.
        LegacyMissingBlockSummary.Result summary = LegacyMissingBlockSummary.analyze(structure,
                LegacyMissingBlockReplacements.inMemory(Map.of("a_mod:a_block@3", "minecraft:stone")));
        assertEquals(4, summary.totalPositions());
        assertEquals("4 positions in 3 missing state(s).", summary.summary());
        var top = summary.top(1).get(0);
        assertEquals(List.of("a_mod:a_block@3", "2", "minecraft:stone"), List.of(top.key(), Long.toString(top.count()), top.replacementLabel()));
        assertEquals("air fallback", summary.rows().get(1).replacementLabel());

        // A rule set first thing on a rules file keeps the rules already in it.
        Path rulesFile = Files.createTempDirectory("rc-missing").resolve("missing-block-replacements.json");
        Files.writeString(rulesFile, "{\"a_mod:kept\": \"minecraft:stone\"}");
        // set is called on a fresh instance, and a second instance reads the file back. The check
        // is therefore on the file's contents, which still hold the kept rule next to the added
        // one.
        new LegacyMissingBlockReplacements(rulesFile).set("a_mod:added", "minecraft:dirt");
        assertEquals(List.of("a_mod:added", "a_mod:kept"),
                new LegacyMissingBlockReplacements(rulesFile).rules().stream().map(LegacyMissingBlockReplacements.Rule::key).toList());
    }
}

// Stand-in for the host (the game and NeoForge): reads the worldgen data files on the class path, as a data
// pack is loaded, and runs a new chunk's structure and feature passes, then posts ChunkEvent.Load.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * Reads the data folders once, when built, and keeps the structure sets for generate. Each new
 * chunk then runs in one fixed order: every set's starts, all their pieces, then the features of a
 * single biome. The game instead places each step's structure pieces just before that step's
 * features and gathers features from every biome in the chunk.
 */
final class StandInWorldgen
{
    /** The generation steps of features, in the order a chunk runs them. */
    private static final List<String> STEPS = List.of("raw_generation", "lakes", "local_modifications", "underground_structures",
            "surface_structures", "strongholds", "underground_ores", "underground_decoration", "fluid_springs", "vegetal_decoration", "top_layer_modification");

    /** A structure set with a random_spread placement: one try a region of spacing x spacing chunks. */
    private record StructureSet(List<Structure> structures, int spacing, int separation, int salt)
    {
    }

    private final List<StructureSet> structureSets = new ArrayList<>();

    /** Reads the structures, structure sets, configured and placed features and biome modifiers of every data folder on the class path. */
    StandInWorldgen() throws IOException
    {
        addVanillaPlainsTrees();
        addVanillaPlainsVillage();
        Map<String, JsonObject> configured = new HashMap<>();
        readAll("worldgen/structure", (id, json) -> BuiltInRegistries.STRUCTURE.register(id, decodeStructure(json)));
        readAll("worldgen/configured_feature", (id, json) -> configured.put(id.toString(), json));
        // Only the feature and its config are kept: the placed feature's placement modifiers are
        // not read, so nothing moves or filters where a feature is tried, unlike the game's placed
        // features.
        readAll("worldgen/placed_feature", (id, json) -> BuiltInRegistries.PLACED_FEATURE.register(id, placedFeature(configured.get(json.get("feature").getAsString()))));
        readAll("worldgen/structure_set", (id, json) -> structureSets.add(structureSet(json)));
        readAll("neoforge/biome_modifier", (id, json) -> addFeatures(json));
    }

    /** The vanilla pack's tree feature of plains (minecraft:trees_plains); plain: the engine's trees are not drawn. */
    private static void addVanillaPlainsTrees()
    {
        Feature<NoneFeatureConfiguration> trees = new Feature<>(NoneFeatureConfiguration.CODEC)
        {
            @Override
            public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context)
            {
                return false;
            }
        };
        BuiltInRegistries.PLACED_FEATURE.register(Identifier.withDefaultNamespace("trees_plains"), new PlacedFeature(trees, NoneFeatureConfiguration.INSTANCE));
        BuiltInRegistries.BIOME.getOrThrow(Biomes.PLAINS).value().getGenerationSettings()
                .addFeature(STEPS.indexOf("vegetal_decoration"), BuiltInRegistries.PLACED_FEATURE.get(Identifier.withDefaultNamespace("trees_plains")).orElseThrow());
    }

    /**
     * The vanilla pack's plains village (minecraft:village_plains in the set minecraft:villages); plain: its start
     * has a meeting point in the middle of the start chunk and four houses 24 blocks out, and the pieces draw nothing.
     */
    private void addVanillaPlainsVillage()
    {
        Structure village = new PlainVillage(new Structure.StructureSettings(HolderSet.direct(BiomeTags.members(BiomeTags.HAS_VILLAGE_PLAINS.location())),
                "surface_structures", "beard_thin"));
        BuiltInRegistries.STRUCTURE.register(Identifier.withDefaultNamespace("village_plains"), village);
        structureSets.add(new StructureSet(List.of(village), 34, 8, 10387312));
    }

    private static final class PlainVillage extends Structure
    {
        private PlainVillage(StructureSettings settings)
        {
            super(settings);
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context)
        {
            int x = context.chunkPos().getMiddleBlockX();
            int z = context.chunkPos().getMiddleBlockZ();
            int y = context.chunkGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
            return Optional.of(new GenerationStub(new BlockPos(x, y, z), builder ->
            {
                builder.addPiece(new PlainVillagePiece(new BoundingBox(x - 4, y - 1, z - 4, x + 4, y + 5, z + 4)));
                for (Direction direction : Direction.Plane.HORIZONTAL)
                {
                    int houseX = x + direction.getStepX() * 24;
                    int houseZ = z + direction.getStepZ() * 24;
                    builder.addPiece(new PlainVillagePiece(new BoundingBox(houseX - 3, y - 1, houseZ - 3, houseX + 3, y + 6, houseZ + 3)));
                }
            }));
        }

        @Override
        public StructureType<?> type()
        {
            return () -> MapCodec.unit(this);
        }
    }

    private static final class PlainVillagePiece extends StructurePiece
    {
        private static final StructurePieceType TYPE = (context, tag) -> new PlainVillagePiece(tag);

        private PlainVillagePiece(BoundingBox box)
        {
            super(TYPE, 0, box);
        }

        private PlainVillagePiece(CompoundTag tag)
        {
            super(TYPE, tag);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag)
        {
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator, RandomSource random,
                BoundingBox boundingBox, ChunkPos chunkPos, BlockPos blockPos)
        {
        }
    }

    private interface Entry
    {
        void read(Identifier id, JsonObject json);
    }

    private static void readAll(String folder, Entry entry) throws IOException
    {
        for (URL url : Collections.list(StandInWorldgen.class.getClassLoader().getResources("data")))
        {
            // Class-path data folders inside jar files are skipped here, while the game also loads
            // data packs from jars.
            if (!"file".equals(url.getProtocol()))
            {
                continue;
            }
            Path data;
            try
            {
                data = Path.of(url.toURI());
            }
            catch (URISyntaxException e)
            {
                throw new IOException(e);
            }
            try (Stream<Path> namespaces = Files.list(data))
            {
                for (Path namespace : namespaces.sorted().toList())
                {
                    Path root = namespace.resolve(folder);
                    if (!Files.isDirectory(root))
                    {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(root))
                    {
                        for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList())
                        {
                            String path = root.relativize(file).toString().replace(java.io.File.separatorChar, '/');
                            try (Reader reader = Files.newBufferedReader(file))
                            {
                                entry.read(Identifier.fromNamespaceAndPath(namespace.getFileName().toString(), path.substring(0, path.length() - ".json".length())),
                                        JsonParser.parseReader(reader).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        }
    }

    /** The structure type named by "type" reads the file with its own codec. */
    private static Structure decodeStructure(JsonObject json)
    {
        StructureType<?> type = BuiltInRegistries.STRUCTURE_TYPE.getValue(Identifier.parse(json.get("type").getAsString()));
        return type.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    private static PlacedFeature placedFeature(JsonObject configured)
    {
        Feature<?> feature = BuiltInRegistries.FEATURE.getValue(Identifier.parse(configured.get("type").getAsString()));
        return configure(feature, configured.get("config"));
    }

    private static <FC extends FeatureConfiguration> PlacedFeature configure(Feature<FC> feature, JsonElement config)
    {
        Codec<FC> codec = feature.configuredCodec();
        return new PlacedFeature(feature, codec.parse(JsonOps.INSTANCE, config).getOrThrow());
    }

    private static StructureSet structureSet(JsonObject json)
    {
        List<Structure> structures = new ArrayList<>();
        json.getAsJsonArray("structures").forEach(element -> structures.add(
                BuiltInRegistries.STRUCTURE.getValue(Identifier.parse(element.getAsJsonObject().get("structure").getAsString()))));
        JsonObject placement = json.getAsJsonObject("placement");
        // Only a linear spread is built. The placement's spread_type, frequency and exclusion zone
        // and the structures' weights are ignored, unlike the game's random_spread sets.
        return new StructureSet(structures, placement.get("spacing").getAsInt(), placement.get("separation").getAsInt(), placement.get("salt").getAsInt());
    }

    /** neoforge:add_features: the placed features join the biomes' settings at the step. */
    private static void addFeatures(JsonObject json)
    {
        // Other biome modifier types, such as neoforge:remove_features, are skipped here, while
        // NeoForge applies them.
        if (!"neoforge:add_features".equals(json.get("type").getAsString()))
        {
            return;
        }
        String biomes = json.get("biomes").getAsString();
        List<Holder.Reference<Biome>> targets = biomes.startsWith("#") ? BiomeTags.members(Identifier.parse(biomes.substring(1)))
                : BuiltInRegistries.BIOME.get(Identifier.parse(biomes)).stream().toList();
        // Here features must be a single id; NeoForge also takes a list or a tag.
        Holder<PlacedFeature> feature = BuiltInRegistries.PLACED_FEATURE.get(Identifier.parse(json.get("features").getAsString())).orElseThrow();
        for (Holder<Biome> biome : targets)
        {
            biome.value().getGenerationSettings().addFeature(STEPS.indexOf(json.get("step").getAsString()), feature);
        }
    }

    /** After the flat terrain: structure starts where the sets place them, their pieces, the biome's features, then ChunkEvent.Load. */
    void generate(ServerLevel level, LevelChunk chunk)
    {
        ChunkPos pos = chunk.getPos();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        for (StructureSet set : structureSets)
        {
            if (!placedInChunk(set, level.getSeed(), pos))
            {
                continue;
            }
            // Each structure of a chosen set is tried and every valid start is kept, whereas the
            // game tries a set's structures by weight and stops at the first valid one.
            for (Structure structure : set.structures())
            {
                HolderSet<Biome> biomes = structure.biomes();
                Structure.GenerationContext context = new Structure.GenerationContext(level.registryAccess(), generator, generator.getBiomeSource(),
                        level.getChunkSource().randomState(), level.getServer().getStructureManager(), level.getSeed(), pos, level, biomes::contains);
                StructureStart start = structure.generate(context);
                if (start.isValid())
                {
                    level.structureManager().setStartForStructure(pos, structure, start);
                }
            }
        }
        BoundingBox chunkBox = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        // One random from the seed and chunk serves every piece and feature, unlike the game,
        // which reseeds for each feature from a decoration seed.
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong());
        for (StructureStart start : level.structureManager().startsForStructure(pos, structure -> true))
        {
            start.placeInChunk(level, level.structureManager(), generator, random, chunkBox, pos);
        }
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ());
        for (HolderSet<PlacedFeature> step : level.getBiome(new BlockPos(pos.getMiddleBlockX(), level.getSeaLevel(), pos.getMiddleBlockZ())).value().getGenerationSettings().features())
        {
            for (Holder<PlacedFeature> feature : step)
            {
                feature.value().place(level, generator, random, origin);
            }
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
    }

    /** random_spread: the region's one start chunk, offset by a draw from the seed, region and salt (linear spread). */
    private static boolean placedInChunk(StructureSet set, long seed, ChunkPos pos)
    {
        int regionX = Math.floorDiv(pos.x(), set.spacing());
        int regionZ = Math.floorDiv(pos.z(), set.spacing());
        RandomSource random = RandomSource.create(regionX * 341873128712L + regionZ * 132897987541L + seed + set.salt());
        int range = set.spacing() - set.separation();
        return regionX * set.spacing() + random.nextInt(range) == pos.x() && regionZ * set.spacing() + random.nextInt(range) == pos.z();
    }
}

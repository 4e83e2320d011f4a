// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A worldgen structure read from a data file: where it may start, and the pieces it starts with. */
public abstract class Structure
{
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings)
    {
        this.settings = settings;
    }

    /** The settings fields every structure data file has, for a structure type's record codec. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance)
    {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public HolderSet<Biome> biomes()
    {
        return settings.biomes();
    }

    public String step()
    {
        return settings.step();
    }

    protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    /** Stand-in host: the start of this structure in the context's chunk, or INVALID_START. */
    public StructureStart generate(GenerationContext context)
    {
        Optional<GenerationStub> stub = findGenerationPoint(context).filter(found -> isValidBiome(found, context));
        if (stub.isPresent())
        {
            StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
            if (!builder.isEmpty())
            {
                // The reference count is always 0 here, where Minecraft passes on the count it was
                // given.
                return new StructureStart(this, context.chunkPos(), 0, builder.build());
            }
        }
        return StructureStart.INVALID_START;
    }

    private static boolean isValidBiome(GenerationStub stub, GenerationContext context)
    {
        BlockPos pos = stub.position();
        Holder<Biome> biome = context.biomeSource().getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()), context.randomState().sampler());
        return context.validBiome().test(biome);
    }

    /** biomes: a biome id, a list of ids or "#" and a biome tag; step and terrain_adaptation are kept as written. */
    public record StructureSettings(HolderSet<Biome> biomes, String step, String terrainAdaptation)
    {
        private static final Codec<HolderSet<Biome>> BIOMES = new Codec<>()
        {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, HolderSet<Biome> input)
            {
                // A set read from a "#" tag is written back as a list of its member ids, not as
                // the tag, as Minecraft would write it.
                return DataResult.success(ops.createList(input.stream()
                        .map(holder -> holder.unwrapKey().map(key -> key.identifier().toString()).orElse(""))
                        .map(ops::createString)));
            }

            @Override
            public <T> DataResult<HolderSet<Biome>> parse(DynamicOps<T> ops, T input)
            {
                DataResult<String> single = ops.getStringValue(input);
                if (single.isSuccess())
                {
                    String text = single.getOrThrow();
                    if (text.startsWith("#"))
                    {
                        Identifier tagId = Identifier.tryParse(text.substring(1));
                        return tagId == null ? DataResult.error(() -> "Bad biome tag " + text)
                                : DataResult.success(HolderSet.direct(BiomeTags.members(tagId)));
                    }
                    return parseIds(List.of(text));
                }
                return Codec.STRING.listOf().parse(ops, input).flatMap(StructureSettings::parseIds);
            }
        };
        /**
         * Here step and terrain_adaptation take any string and there is no spawn_overrides field;
         * Minecraft reads spawn_overrides and decodes step and terrain_adaptation to enums,
         * rejecting unknown names.
         */
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                BIOMES.fieldOf("biomes").forGetter(StructureSettings::biomes),
                Codec.STRING.optionalFieldOf("step", "surface_structures").forGetter(StructureSettings::step),
                Codec.STRING.optionalFieldOf("terrain_adaptation", "none").forGetter(StructureSettings::terrainAdaptation)
        ).apply(instance, StructureSettings::new));

        private static DataResult<HolderSet<Biome>> parseIds(List<String> ids)
        {
            List<Holder<Biome>> holders = new ArrayList<>();
            for (String id : ids)
            {
                Identifier location = Identifier.tryParse(id);
                Optional<Holder.Reference<Biome>> holder = location == null ? Optional.empty() : BuiltInRegistries.BIOME.get(location);
                if (holder.isEmpty())
                {
                    return DataResult.error(() -> "Unknown biome " + id);
                }
                holders.add(holder.get());
            }
            return DataResult.success(HolderSet.direct(holders));
        }
    }

    /** What a structure may look at when it decides where (and whether) it starts in a chunk. */
    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome)
    {
    }

    /** Where a structure starts, and how its pieces are made. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator)
    {
        /**
         * Minecraft's stub may also hold a ready builder; this one holds only a consumer and fills
         * a new builder on each call.
         */
        public StructurePiecesBuilder getPiecesBuilder()
        {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}

/*
 * A worldgen structure type whose placements are computed by RCNaturalStructurePlanner from the
 * generation context and an optional list of filter strings read from "structure_filter". A
 * non-empty plan becomes one generation stub located at the first placement's anchor, and that
 * stub adds one RCNaturalStructurePiece per planned placement.
 */
package elvinor.reccomplex.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

public final class RCNaturalStructure extends Structure
{
    /**
     * "structure_filter" defaults to an empty list when absent from the data.
     */
    public static final MapCodec<RCNaturalStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Structure.settingsCodec(instance),
            Codec.STRING.listOf().optionalFieldOf("structure_filter", List.of()).forGetter(RCNaturalStructure::structureFilter)
    ).apply(instance, RCNaturalStructure::new));

    private final List<String> structureFilter;

    public RCNaturalStructure(StructureSettings settings, List<String> structureFilter)
    {
        super(settings);
        // The list is copied into an immutable one, and null becomes empty.
        this.structureFilter = structureFilter == null ? List.of() : List.copyOf(structureFilter);
    }

    public List<String> structureFilter()
    {
        return structureFilter;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context)
    {
        List<RCNaturalStructurePlanner.PlannedPlacement> placements = RCNaturalStructurePlanner.plan(context, structureFilter);
        if (placements.isEmpty())
            return Optional.empty();

        // Only the first placement decides where the structure is located, but every placement
        // becomes a piece.
        BlockPos locator = placements.get(0).locateAnchor();
        return Optional.of(new GenerationStub(locator, pieces -> placements.forEach(placement -> pieces.addPiece(new RCNaturalStructurePiece(placement)))));
    }

    @Override
    public StructureType<?> type()
    {
        return RCWorldgenRegistry.NATURAL_STRUCTURE.get();
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structure starts of a level, by the chunk they start in (the target of DimensionStructureManagerAccessor). */
public class StructureManager
{
    private final LevelAccessor level;
    private final Map<Long, Map<Structure, StructureStart>> starts = new LinkedHashMap<>();

    public StructureManager(LevelAccessor level)
    {
        this.level = level;
    }

    /** Stand-in host: records the start of a structure in its chunk. */
    public void setStartForStructure(ChunkPos chunk, Structure structure, StructureStart start)
    {
        starts.computeIfAbsent(chunk.toLong(), key -> new LinkedHashMap<>()).put(structure, start);
    }

    public StructureStart getStartForStructure(ChunkPos chunk, Structure structure)
    {
        Map<Structure, StructureStart> inChunk = starts.get(chunk.toLong());
        return inChunk == null ? null : inChunk.get(structure);
    }

    /** The valid starts of matching structures whose box reaches into the chunk. */
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> structures)
    {
        List<StructureStart> found = new ArrayList<>();
        for (Map<Structure, StructureStart> inChunk : starts.values())
        {
            inChunk.forEach((structure, start) ->
            {
                if (structures.test(structure) && start.isValid()
                        && start.getBoundingBox().intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), chunk.getMaxBlockZ()))
                {
                    found.add(start);
                }
            });
        }
        return found;
    }

    /** A start of a structure in the tag with a piece at the position, or INVALID_START. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag)
    {
        for (StructureStart start : startsForStructure(new ChunkPos(pos), tag::contains))
        {
            if (start.getBoundingBox().isInside(pos))
            {
                for (StructurePiece piece : start.getPieces())
                {
                    BoundingBox box = piece.getBoundingBox();
                    if (box.isInside(pos))
                    {
                        return start;
                    }
                }
            }
        }
        return StructureStart.INVALID_START;
    }
}

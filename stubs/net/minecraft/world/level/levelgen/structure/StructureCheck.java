// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/** Remembers, per structure and chunk, whether a start is there (the target of DimensionPredictionMixin). */
public class StructureCheck
{
    private final Map<Structure, Long2BooleanMap> featureChecks = new HashMap<>();

    public StructureCheckResult checkStart(ChunkPos chunkPos, Structure structure, boolean useDefaultSalt)
    {
        Long2BooleanMap checks = featureChecks.get(structure);
        if (checks == null || !checks.containsKey(chunkPos.toLong()))
        {
            return StructureCheckResult.CHUNK_LOAD_NEEDED;
        }
        return checks.get(chunkPos.toLong()) ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    /** Stand-in host: records whether the chunk holds a start of the structure. */
    public void record(ChunkPos chunkPos, Structure structure, boolean present)
    {
        featureChecks.computeIfAbsent(structure, key -> new Long2BooleanOpenHashMap()).put(chunkPos.toLong(), present);
    }
}

/*
 * Finds and places the script markers that a legacy structure's tileEntities list marks as
 * redstone-triggerable. An entry is kept only if the world script parser reports a supported
 * script and its trigger settings enable redstone. redstoneTriggerableMarkerPositions returns
 * those positions relative to the structure. placeRedstoneTriggerableMarkers offsets them by an
 * origin and sets a spawn script or weighted command block state through the placement target. It
 * then imports the legacy tag into the resulting LegacyScriptBlockEntity and counts placed and
 * skipped markers.
 */
package elvinor.reccomplex.block;

import elvinor.reccomplex.legacy.LegacyConversionReport;
import elvinor.reccomplex.legacy.LegacyNbtCompat;
import elvinor.reccomplex.legacy.LegacyPlacementTarget;
import elvinor.reccomplex.legacy.LegacyRcInternalBlockPolicy;
import elvinor.reccomplex.legacy.LegacyStructure;
import elvinor.reccomplex.legacy.LegacyWorldScriptParser;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyScriptMarkerBlockPlacer
{
    private LegacyScriptMarkerBlockPlacer()
    {
    }

    public static Set<BlockPos> redstoneTriggerableMarkerPositions(LegacyStructure structure)
    {
        // A structure with no tileEntities list, or with that key holding another type, has no
        // markers.
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST))
        {
            return Set.of();
        }

        // The set merges entries that share coordinates, so duplicates appear once.
        Set<BlockPos> positions = new HashSet<>();
        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        for (int i = 0; i < tileEntities.size(); i++)
        {
            CompoundTag legacy = tileEntities.getCompoundOrEmpty(i);
            if (isSupportedRedstoneScript(legacy))
            {
                // Missing coordinates default to 0, which puts such an entry at the structure
                // origin.
                positions.add(new BlockPos(legacy.getIntOr("x", 0), legacy.getIntOr("y", 0), legacy.getIntOr("z", 0)));
            }
        }
        return positions;
    }

    public static Result placeRedstoneTriggerableMarkers(LegacyStructure structure,
                                                         LegacyPlacementTarget target,
                                                         BlockPos origin,
                                                         LegacyConversionReport report)
    {
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST))
        {
            return new Result(0, 0);
        }
        int placed = 0;
        int skipped = 0;
        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        for (int i = 0; i < tileEntities.size(); i++)
        {
            CompoundTag legacy = tileEntities.getCompoundOrEmpty(i);
            if (!isSupportedRedstoneScript(legacy))
            {
                continue;
            }

            BlockPos targetPos = origin.offset(legacy.getIntOr("x", 0), legacy.getIntOr("y", 0), legacy.getIntOr("z", 0));
            // Positions the target refuses are left out of both counts, while failed setBlock
            // calls count as skipped.
            if (!target.allowsWrite(targetPos))
            {
                continue;
            }
            if (!target.setBlock(targetPos, blockStateForLegacy(legacy)))
            {
                skipped++;
                continue;
            }

            BlockEntity blockEntity = target.getBlockEntity(targetPos);
            // If the set block yields no LegacyScriptBlockEntity, the marker is recorded as
            // unresolved and counted as skipped instead of placed.
            if (blockEntity instanceof LegacyScriptBlockEntity script)
            {
                script.importLegacy(legacy);
                // Runs after the import, so the update covers the entity's imported data.
                target.markBlockUpdated(targetPos);
                placed++;
            }
            else
            {
                report.recordUnresolvedNbt(legacy.getStringOr("id", ""),
                        "placed redstone-triggerable RC script marker at " + targetPos.toShortString() + " but no modern script block entity was created");
                skipped++;
            }
        }
        return new Result(placed, skipped);
    }

    private static boolean isSupportedRedstoneScript(CompoundTag legacy)
    {
        return LegacyWorldScriptParser.hasSupportedScript(legacy)
                && LegacyWorldScriptParser.triggerSettings(legacy).redstoneTriggerable();
    }

    public static BlockState blockStateForLegacy(CompoundTag legacy)
    {
        // A captured tag names the marker's own kind under legacyBlockEntityId; its id is the shared type.
        String id = legacy.getStringOr("legacyBlockEntityId", LegacyNbtCompat.contains(legacy, "id", Tag.TAG_STRING) ? legacy.getStringOr("id", "") : "");
        // Example: an id that normalizes to reccomplex:spawn_command selects the weighted command
        // block. Any other id, including the empty fallback, selects the spawn script block.
        return usesWeightedCommandBlock(id)
                ? RCBlocks.WEIGHTED_COMMAND_BLOCK.get().defaultBlockState()
                : RCBlocks.SPAWN_SCRIPT.get().defaultBlockState();
    }

    public static boolean usesWeightedCommandBlock(String legacyId)
    {
        // An empty Optional or any other normalized id gives false.
        return LegacyRcInternalBlockPolicy.normalizedInternalId(legacyId)
                .filter(normalized -> "reccomplex:spawn_command".equals(normalized)
                        || "reccomplex:weighted_command_block".equals(normalized))
                .map(ignored -> true)
                .orElse(false);
    }

    public record Result(int placed, int skipped)
    {
    }
}

/*
 * Applies the block-entity and entity NBT stored in a structure's world data during placement,
 * converting local coordinates to world coordinates. applyBlockEntities walks the "tileEntities"
 * list and picks each entry's target (a relocated target, or origin plus the local offset). It
 * checks that the placed block entity's registered type matches the saved id, then loads a copy
 * rewritten by modernBlockEntityTag. applyEntities walks "entities", shifts positions with
 * modernEntityTag and adds each loaded entity with a fresh UUID. Failed entries are recorded on
 * the shared LegacyConversionReport and counted rather than thrown, and block entities are read
 * from blocks that must already be placed.
 */
package elvinor.reccomplex.legacy;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public final class LegacyModernNbtPlacement {
    private LegacyModernNbtPlacement() {
    }

    /**
     * Adds one unresolved-NBT note, keyed "modern_nbt:" plus the structure id, only when the
     * structure carries a modern NBT marker and the transform is not the identity; legacy
     * structures and untransformed placements record nothing.
     */
    public static void recordTransformWarning(LegacyStructure structure, LegacyPlacementTransform transform, LegacyConversionReport report) {
        if (!LegacyModernStructureNbt.usesModernNbtPlacement(structure) || transform.isIdentity()) {
            return;
        }
        report.recordUnresolvedNbt(
                "modern_nbt:" + structure.id(),
                "rotation/mirroring transforms block states, positions, and supported entity orientation, but unknown modded block-entity/entity NBT fields are preserved unchanged; mod-specific machine state may need reconfiguration after placement"
        );
    }

    /**
     * Returns applied and skipped counts. Local positions already handled elsewhere count as
     * applied and are not touched again, and positions the target refuses to write are left out of
     * both counts. A position listed in skippedLocalPositions is still processed when it has a
     * relocated target, because the relocation takes precedence over the skip.
     */
    public static LegacyBlockEntityImporter.Result applyBlockEntities(LegacyStructure structure,
                                                                      LegacyPlacementTarget placementTarget,
                                                                      BlockPos origin,
                                                                      Set<BlockPos> skippedLocalPositions,
                                                                      Map<BlockPos, BlockPos> relocatedLocalTargets,
                                                                      Set<BlockPos> alreadyAppliedLocalPositions,
                                                                      LegacyInventoryGenerationHandler inventoryGenerationHandler,
                                                                      LegacyConversionReport report) {
        // Without a "tileEntities" list there is nothing to load, so both counts are zero.
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST)) {
            return new LegacyBlockEntityImporter.Result(0, 0);
        }

        ListTag blockEntities = structure.worldData().getListOrEmpty("tileEntities");
        int applied = 0;
        int skipped = 0;
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag saved = blockEntities.getCompoundOrEmpty(i);
            // Missing coordinates default to 0, so an entry without x/y/z maps to the local
            // origin.
            BlockPos localPos = new BlockPos(saved.getIntOr("x", 0), saved.getIntOr("y", 0), saved.getIntOr("z", 0));
            if (alreadyAppliedLocalPositions.contains(localPos)) {
                applied++;
                continue;
            }

            BlockPos relocatedTarget = relocatedLocalTargets.get(localPos);
            // Example: origin (100, 64, 200) and local (1, 2, 3) give target (101, 66, 203),
            // unless relocatedLocalTargets holds an entry for (1, 2, 3).
            BlockPos targetPos = relocatedTarget != null ? relocatedTarget : origin.offset(localPos);
            if (!placementTarget.allowsWrite(targetPos)) {
                continue;
            }
            if (skippedLocalPositions.contains(localPos) && relocatedTarget == null) {
                skipped++;
                continue;
            }

            BlockEntity blockEntity = placementTarget.getBlockEntity(targetPos);
            // The loaded tag receives worldPosition(targetPos), not targetPos itself, and the same
            // value is used in every report message for this entry.
            BlockPos worldPos = placementTarget.worldPosition(targetPos);
            // Normalizing lets a saved "Chest" compare equal to the registry key
            // "minecraft:chest".
            String savedId = normalizeId(saved.getStringOr("id", ""));
            // The mod's own script markers are skipped as the old-format importer skips them.
            if (LegacyBlockEntityImporter.isRcInternalBlockEntityId(savedId)) {
                // Only markers without a supported script are reported, but both kinds count as
                // skipped here.
                if (!LegacyWorldScriptParser.hasSupportedScript(saved)) {
                    report.recordUnresolvedNbt(savedId, "Recurrent Complex script/placeholder block entity is not safe to import yet; skipping");
                }
                skipped++;
                continue;
            }
            // With no block entity at the target the saved data has nowhere to load into; the
            // report owner is the saved id, or the structure id when the saved id is blank.
            if (blockEntity == null) {
                report.recordUnresolvedNbt(
                        owner(savedId, structure.id()),
                        "modern block entity NBT could not be applied at " + worldPos.toShortString()
                                + " because no block entity exists after block placement; required mod/block may be missing or replaced"
                );
                skipped++;
                continue;
            }

            Optional<String> runtimeTypeId = blockEntityTypeId(blockEntity);
            if (runtimeTypeId.isEmpty()) {
                report.recordUnresolvedNbt(
                        owner(savedId, structure.id()),
                        "modern block entity NBT could not be applied at " + worldPos.toShortString() + " because the placed block entity type is not registered"
                );
                skipped++;
                continue;
            }
            // A blank saved id is accepted and takes the runtime type; a non-blank id must match
            // the runtime type exactly, so data saved for one block-entity type is never loaded
            // into another.
            if (!savedId.isBlank() && !savedId.equals(runtimeTypeId.get())) {
                report.recordUnresolvedNbt(
                        savedId,
                        "modern block entity NBT expected type " + savedId + " at " + worldPos.toShortString()
                                + " but placed type is " + runtimeTypeId.get() + "; skipping passthrough"
                );
                skipped++;
                continue;
            }

            // Any runtime exception from loading, updating or loot handling is reported and
            // counted as skipped, so one bad entry does not stop the rest of the list.
            try {
                CompoundTag modern = modernBlockEntityTag(saved, runtimeTypeId.get(), worldPos);
                LegacyNbtCompat.loadWithComponents(blockEntity, modern, placementTarget.registryAccess());
                blockEntity.setChanged();
                placementTarget.markBlockUpdated(targetPos);
                // Container loot handling runs after the saved NBT has been loaded, so it acts on
                // the already restored block entity.
                LegacyModernContainerLoot.finish(saved, placementTarget, targetPos, inventoryGenerationHandler, report);
                applied++;
            } catch (RuntimeException e) {
                report.recordUnresolvedNbt(
                        runtimeTypeId.get(),
                        "modern block entity rejected saved NBT at " + worldPos.toShortString() + ": " + e.getMessage()
                );
                skipped++;
            }
        }
        return new LegacyBlockEntityImporter.Result(applied, skipped);
    }

    /**
     * Returns an unmodifiable map from local position to a copy of each saved block-entity tag;
     * legacy structures or ones without a list give an empty map. When two entries share a
     * position, the later one replaces the earlier.
     */
    public static Map<BlockPos, CompoundTag> blockEntitiesByLocalPosition(LegacyStructure structure) {
        if (!LegacyModernStructureNbt.usesModernNbtPlacement(structure)
                || !LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST)) {
            return Map.of();
        }
        ListTag blockEntities = structure.worldData().getListOrEmpty("tileEntities");
        Map<BlockPos, CompoundTag> byPosition = new LinkedHashMap<>();
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag saved = blockEntities.getCompoundOrEmpty(i);
            byPosition.put(
                    new BlockPos(saved.getIntOr("x", 0), saved.getIntOr("y", 0), saved.getIntOr("z", 0)),
                    saved.copy()
            );
        }
        return Map.copyOf(byPosition);
    }

    /**
     * Returns placed, missing-id and corrupted counts. An entity whose loaded position falls
     * outside the writable area is created but neither added nor counted.
     */
    public static LegacyEntityImporter.Result applyEntities(LegacyStructure structure,
                                                            LegacyPlacementTarget target,
                                                            BlockPos origin,
                                                            LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(structure.worldData(), "entities", Tag.TAG_LIST)) {
            return LegacyEntityImporter.Result.empty();
        }

        ListTag entities = structure.worldData().getListOrEmpty("entities");
        int placed = 0;
        int missingSkipped = 0;
        int corruptedSkipped = 0;
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag saved = entities.getCompoundOrEmpty(i);
            String entityId = normalizeId(saved.getStringOr("id", ""));
            Identifier location = Identifier.tryParse(entityId);
            // The id must be non-blank, parse as an identifier and name a registered entity type;
            // otherwise it counts as missing, reported as "<empty>" when blank.
            if (entityId.isBlank() || location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
                report.recordMissingEntity(entityId.isBlank() ? "<empty>" : entityId, "missing or invalid modern entity id in modern NBT structure; skipping entity");
                missingSkipped++;
                continue;
            }

            // Pos and the hanging-tile fields are shifted by origin before loading, so the entity
            // is created directly at its world position.
            CompoundTag modern = modernEntityTag(saved, origin);
            try {
                Entity entity = EntityType.loadEntityRecursive(
                        modern,
                        target.level(),
                        EntitySpawnReason.LOAD,
                        loaded -> {
                            // Every entity produced by the recursive load gets a random UUID, so
                            // placing the same structure more than once does not reuse saved
                            // UUIDs.
                            loaded.setUUID(UUID.randomUUID());
                            return loaded;
                        }
                );
                if (entity == null) {
                    report.recordUnresolvedNbt(entityId, "registered modern entity could not be instantiated from saved NBT; skipping entity");
                    corruptedSkipped++;
                    continue;
                }
                // The write check uses the entity's block position after loading, which already
                // reflects the origin offset.
                if (target.allowsWrite(entity.blockPosition())) {
                    if (target.addFreshEntity(entity)) {
                        placed++;
                    } else {
                        report.recordUnresolvedNbt(entityId, "server rejected modern entity from saved NBT; skipping entity");
                        corruptedSkipped++;
                    }
                }
            } catch (RuntimeException e) {
                report.recordUnresolvedNbt(entityId, "failed to load modern entity NBT: " + e.getMessage());
                corruptedSkipped++;
            }
        }
        return new LegacyEntityImporter.Result(placed, missingSkipped, corruptedSkipped);
    }

    /**
     * Rewrites a copy of the saved tag: "id" becomes the runtime type id and x/y/z the world
     * position, so saved coordinates are never loaded as they were. Ids in the "create:" namespace
     * also pass through sanitizeCreateRuntimeNbt.
     */
    static CompoundTag modernBlockEntityTag(CompoundTag saved, String blockEntityTypeId, BlockPos worldPos) {
        CompoundTag modern = saved.copy();
        modern.putString("id", blockEntityTypeId);
        modern.putInt("x", worldPos.getX());
        modern.putInt("y", worldPos.getY());
        modern.putInt("z", worldPos.getZ());
        if (blockEntityTypeId != null && blockEntityTypeId.startsWith("create:")) {
            LegacyCreateSchematicPlacement.sanitizeCreateRuntimeNbt(modern);
        }
        return modern;
    }

    /**
     * Works on a copy, leaving the structure's saved entity tag unchanged.
     */
    static CompoundTag modernEntityTag(CompoundTag saved, BlockPos origin) {
        CompoundTag modern = saved.copy();
        offsetDoublePosition(modern, origin);
        offsetHangingTile(modern, origin);
        return modern;
    }

    /**
     * Pos is read as an offset from origin, with missing components taken as 0. Example: Pos [0.5,
     * 1.0, 2.5] with origin (100, 64, 200) becomes [100.5, 65.0, 202.5]; a tag with no Pos list
     * gets the origin itself.
     */
    private static void offsetDoublePosition(CompoundTag tag, BlockPos origin) {
        ListTag pos = LegacyNbtCompat.contains(tag, "Pos", Tag.TAG_LIST) ? tag.getListOrEmpty("Pos") : new ListTag();
        double x = pos.size() > 0 ? pos.getDoubleOr(0, 0.0D) : 0.0D;
        double y = pos.size() > 1 ? pos.getDoubleOr(1, 0.0D) : 0.0D;
        double z = pos.size() > 2 ? pos.getDoubleOr(2, 0.0D) : 0.0D;
        ListTag worldPos = new ListTag();
        worldPos.add(DoubleTag.valueOf(origin.getX() + x));
        worldPos.add(DoubleTag.valueOf(origin.getY() + y));
        worldPos.add(DoubleTag.valueOf(origin.getZ() + z));
        tag.put("Pos", worldPos);
    }

    /**
     * The TileX/TileY/TileZ triple is used when all three are numeric; otherwise a block_pos int
     * array of exactly three values is used. Arrays of other lengths, or tags with neither form,
     * are left unchanged.
     */
    private static void offsetHangingTile(CompoundTag tag, BlockPos origin) {
        boolean hasLegacyTile = LegacyNbtCompat.contains(tag, "TileX", Tag.TAG_ANY_NUMERIC)
                && LegacyNbtCompat.contains(tag, "TileY", Tag.TAG_ANY_NUMERIC)
                && LegacyNbtCompat.contains(tag, "TileZ", Tag.TAG_ANY_NUMERIC);
        if (hasLegacyTile) {
            putHangingTile(
                    tag,
                    origin.getX() + tag.getIntOr("TileX", 0),
                    origin.getY() + tag.getIntOr("TileY", 0),
                    origin.getZ() + tag.getIntOr("TileZ", 0)
            );
            return;
        }

        if (LegacyNbtCompat.contains(tag, "block_pos", Tag.TAG_INT_ARRAY)) {
            int[] blockPos = tag.getIntArray("block_pos").orElse(new int[0]);
            if (blockPos.length == 3) {
                putHangingTile(tag, origin.getX() + blockPos[0], origin.getY() + blockPos[1], origin.getZ() + blockPos[2]);
            }
        }
    }

    /**
     * Writes both TileX/TileY/TileZ and block_pos, so whichever form the loader reads yields the
     * same world position.
     */
    private static void putHangingTile(CompoundTag tag, int x, int y, int z) {
        tag.putInt("TileX", x);
        tag.putInt("TileY", y);
        tag.putInt("TileZ", z);
        tag.putIntArray("block_pos", new int[]{x, y, z});
    }

    /**
     * Empty when the block entity's type has no registry key; applyBlockEntities reports and skips
     * such entries.
     */
    private static Optional<String> blockEntityTypeId(BlockEntity blockEntity) {
        Identifier typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        return typeId != null ? Optional.of(typeId.toString()) : Optional.empty();
    }

    private static String owner(String id, String fallback) {
        return id.isBlank() ? fallback : id;
    }

    /**
     * Trims and lowercases the id, adding the "minecraft:" namespace to bare ids: " Chest "
     * becomes "minecraft:chest", "mod:Thing" becomes "mod:thing", and null or blank input gives an
     * empty string.
     */
    private static String normalizeId(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!normalized.isBlank() && !normalized.contains(":")) {
            return "minecraft:" + normalized;
        }
        return normalized;
    }

    /**
     * Empty when no data version was stored in the structure's world data.
     */
    public static OptionalInt dataVersion(LegacyStructure structure) {
        return LegacyModernStructureNbt.dataVersion(structure.worldData());
    }
}

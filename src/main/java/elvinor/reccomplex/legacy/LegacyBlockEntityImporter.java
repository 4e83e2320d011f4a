/*
 * Copies a structure's legacy tileEntities NBT onto the block entities already placed at a target.
 * Spawners, signs, banners, furnaces and randomizable containers, and skulls are rebuilt as modern
 * tags, and each entry is counted as applied or skipped. The public apply overloads fill in empty
 * defaults and all lead to the last one. That method hands structures that use modern NBT
 * placement to LegacyModernNbtPlacement and otherwise walks the list itself: it maps each entry's
 * local position to a target, normalizes its id and dispatches on the modern block entity found
 * there. Per-type helpers build a tag, load it through LegacyNbtCompat, mark the entity changed
 * and notify the placement target. Problems go to the conversion report, and runtime exceptions
 * from a handler are caught per entry.
 */
package elvinor.reccomplex.legacy;

import com.google.common.collect.ArrayListMultimap;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LegacyBlockEntityImporter {
    /**
     * Ids of script, command and placeholder entities that are never imported; such entries always
     * count as skipped, and a report line is added only when no supported script is found.
     */
    private static final Set<String> RC_INTERNAL_BLOCK_ENTITY_IDS = Set.of(
            "minecraft:rcspawnscript",
            "reccomplex:spawn_script",
            "reccomplex:spawn_command",
            "reccomplex:weighted_command_block");
    /**
     * Entries with these ids carry no data to copy: whatever block entity sits at the target is
     * discarded and the entry counts as applied. Ids are compared after normalizeBlockEntityId.
     */
    private static final Set<String> STATIC_LEGACY_BLOCK_ENTITY_IDS = Set.of(
            "minecraft:doortileentity",
            "minecraft:dummy",
            "minecraft:flowerpot",
            "minecraft:flower_pot");
    /**
     * Sign text colors accepted from the legacy Color string; any other value falls back to black
     * in legacySignColor.
     */
    private static final Set<String> SIGN_COLORS = Set.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    /**
     * Used by sanitizeItems to turn legacy item ids, damage values and tags into modern stacks.
     */
    private final LegacyItemResolver itemResolver;
    /**
     * Used by applySpawner to turn a legacy entity id into an EntityType.
     */
    private final LegacyEntityResolver entityResolver;
    /**
     * Expands generation markers inside container item lists, supplies legacy item ids, and is
     * also passed to the modern NBT placement path.
     */
    private final LegacyInventoryGenerationHandler inventoryGenerationHandler;

    /**
     * Builds a default generation handler that shares the same item resolver as the importer.
     */
    public LegacyBlockEntityImporter(LegacyItemResolver itemResolver, LegacyEntityResolver entityResolver) {
        this(itemResolver, entityResolver, new LegacyInventoryGenerationHandler(new LegacyInventoryGeneratorLibrary(), itemResolver));
    }

    public LegacyBlockEntityImporter(LegacyItemResolver itemResolver, LegacyEntityResolver entityResolver,
                                     LegacyInventoryGenerationHandler inventoryGenerationHandler) {
        this.itemResolver = itemResolver;
        this.entityResolver = entityResolver;
        this.inventoryGenerationHandler = inventoryGenerationHandler;
    }

    /**
     * Imports with no skipped positions; like the next two overloads, it passes empty defaults
     * down to the full method.
     */
    public Result apply(
            LegacyStructure structure,
            LegacyPlacementTarget placementTarget,
            BlockPos origin,
            LegacyConversionReport report
    ) {
        return apply(structure, placementTarget, origin, Set.of(), report);
    }

    /**
     * Adds skipped positions; relocations and already-applied positions default to empty.
     */
    public Result apply(
            LegacyStructure structure,
            LegacyPlacementTarget placementTarget,
            BlockPos origin,
            Set<BlockPos> skippedLocalPositions,
            LegacyConversionReport report
    ) {
        return apply(structure, placementTarget, origin, skippedLocalPositions, Map.of(), report);
    }

    /**
     * Adds relocated targets; already-applied positions default to empty.
     */
    public Result apply(
            LegacyStructure structure,
            LegacyPlacementTarget placementTarget,
            BlockPos origin,
            Set<BlockPos> skippedLocalPositions,
            Map<BlockPos, BlockPos> relocatedLocalTargets,
            LegacyConversionReport report
    ) {
        return apply(structure, placementTarget, origin, skippedLocalPositions, relocatedLocalTargets, Set.of(), report);
    }

    /**
     * Keys of all three position collections are local structure coordinates. Skipped positions
     * had no block placed, relocated targets replace origin plus offset, and already-applied
     * positions were handled by an earlier pass. The Result counts applied and skipped entries;
     * entries at positions the target refuses to write are in neither count.
     */
    public Result apply(
            LegacyStructure structure,
            LegacyPlacementTarget placementTarget,
            BlockPos origin,
            Set<BlockPos> skippedLocalPositions,
            Map<BlockPos, BlockPos> relocatedLocalTargets,
            Set<BlockPos> alreadyAppliedLocalPositions,
            LegacyConversionReport report
    ) {
        // Structures stored in the modern NBT layout bypass all of the conversion below and are
        // placed with their own logic, which receives the same position sets and generation
        // handler.
        if (LegacyModernStructureNbt.usesModernNbtPlacement(structure)) {
            return LegacyModernNbtPlacement.applyBlockEntities(
                    structure,
                    placementTarget,
                    origin,
                    skippedLocalPositions,
                    relocatedLocalTargets,
                    alreadyAppliedLocalPositions,
                    inventoryGenerationHandler,
                    report
            );
        }

        // Without a tileEntities list there is nothing to apply.
        if (!LegacyNbtCompat.contains(structure.worldData(), "tileEntities", Tag.TAG_LIST)) {
            // A structure without the list reports zero applied and zero skipped.
            return new Result(0, 0);
        }

        ListTag tileEntities = structure.worldData().getListOrEmpty("tileEntities");
        int applied = 0;
        int skipped = 0;
        for (int i = 0; i < tileEntities.size(); i++) {
            CompoundTag legacy = tileEntities.getCompoundOrEmpty(i);
            // Missing coordinates default to 0, so an entry with no x, y or z maps to the
            // structure origin.
            BlockPos localPos = new BlockPos(legacy.getIntOr("x", 0), legacy.getIntOr("y", 0), legacy.getIntOr("z", 0));
            // Counted as applied without touching the world again.
            if (alreadyAppliedLocalPositions.contains(localPos)) {
                applied++;
                continue;
            }
            BlockPos relocatedTarget = relocatedLocalTargets.get(localPos);
            // Example: with origin (100, 64, 200) and local (1, 2, 3), the target is (101, 66,
            // 203) unless relocatedLocalTargets has an entry for (1, 2, 3).
            BlockPos targetPos = relocatedTarget != null
                    ? relocatedTarget
                    : origin.offset(legacy.getIntOr("x", 0), legacy.getIntOr("y", 0), legacy.getIntOr("z", 0));
            // Refused positions are dropped silently and raise neither counter.
            if (!placementTarget.allowsWrite(targetPos)) {
                continue;
            }
            // targetPos addresses the placement target; worldPos is only used in report messages,
            // as the x/y/z of rebuilt tags, and for item generation.
            BlockPos worldPos = placementTarget.worldPosition(targetPos);
            // For example "Chest" becomes "minecraft:chest" and "MobSpawner" becomes
            // "minecraft:mob_spawner".
            String legacyId = normalizeBlockEntityId(legacy.getStringOr("id", ""));
            // The static check runs before the skipped-position check, so a static entry is
            // discarded and counted as applied even at a skipped position.
            if (STATIC_LEGACY_BLOCK_ENTITY_IDS.contains(legacyId)) {
                placementTarget.discardBlockEntity(targetPos);
                applied++;
            } else if (skippedLocalPositions.contains(localPos) && relocatedTarget == null) {
                skipped++;
            } else if (RC_INTERNAL_BLOCK_ENTITY_IDS.contains(legacyId)) {
                // Both branches count the entry as skipped; only entries without a supported
                // script add a report line.
                if (LegacyWorldScriptParser.hasSupportedScript(legacy)) {
                    skipped++;
                } else {
                    report.recordUnresolvedNbt(legacyId, "Recurrent Complex script/placeholder block entity is not safe to import yet; skipping");
                    skipped++;
                }
            } else {
                // Requires the block to be placed already, since data is loaded into the existing
                // modern entity rather than creating one.
                BlockEntity blockEntity = placementTarget.getBlockEntity(targetPos);
                if (blockEntity == null) {
                    report.recordUnresolvedNbt(legacyId, "no modern block entity exists at placed target " + worldPos.toShortString() + "; skipping");
                    skipped++;
                    continue;
                }
                try {
                    // Dispatch uses the modern entity's class, not the legacy id. The skull branch
                    // is the exception: it checks the legacy id and is reached only when the
                    // modern entity matched none of the earlier types.
                    if (blockEntity instanceof SpawnerBlockEntity spawner) {
                        if (applySpawner(spawner, legacy, placementTarget, targetPos, report)) {
                            applied++;
                        } else {
                            skipped++;
                        }
                    } else if (blockEntity instanceof SignBlockEntity sign) {
                        applySign(sign, legacy, placementTarget, targetPos, worldPos);
                        applied++;
                    } else if (blockEntity instanceof BannerBlockEntity banner) {
                        applyBanner(banner, legacy, placementTarget, targetPos, worldPos);
                        applied++;
                    } else if (blockEntity instanceof AbstractFurnaceBlockEntity) {
                        applyContainer(blockEntity, legacy, placementTarget, targetPos, worldPos, report);
                        applied++;
                    } else if (blockEntity instanceof RandomizableContainerBlockEntity) {
                        applyContainer(blockEntity, legacy, placementTarget, targetPos, worldPos, report);
                        applied++;
                    } else if ("minecraft:skull".equals(legacyId)) {
                        applySkull(legacy, placementTarget, targetPos, worldPos, report);
                        applied++;
                    } else {
                        report.recordUnresolvedNbt(legacyId, "modern block entity type " + blockEntityTypeId(blockEntity) + " is not handled by the safe importer yet; skipping");
                        skipped++;
                    }
                } catch (RuntimeException e) {
                    report.recordUnresolvedNbt(legacyId, "failed to import block entity at " + worldPos.toShortString() + ": " + e.getMessage());
                    skipped++;
                }
            }
        }
        return new Result(applied, skipped);
    }

    /**
     * Returns true only when an entity type was resolved and set. A missing id is reported here;
     * an empty resolver result returns false without adding a report line in this method.
     */
    private boolean applySpawner(SpawnerBlockEntity spawner, CompoundTag legacy, LegacyPlacementTarget placementTarget,
                                 BlockPos target, LegacyConversionReport report) {
        Optional<String> entityId = legacySpawnerEntityId(legacy);
        if (entityId.isEmpty()) {
            report.recordUnresolvedNbt(legacy.getStringOr("id", ""), "legacy spawner has no recognized EntityId/SpawnData id; skipping spawner data");
            return false;
        }

        // The whole legacy tag is handed to the resolver along with the id.
        Optional<EntityType<?>> entityType = entityResolver.resolve(entityId.get(), Optional.of(legacy), report);
        if (entityType.isEmpty()) {
            return false;
        }

        // The placement target's random source is passed to the spawner when it sets its entity.
        spawner.setEntityId(entityType.get(), placementTarget.random());
        spawner.setChanged();
        placementTarget.markBlockUpdated(target);
        return true;
    }

    /**
     * Looks in this order and returns the first string found: top-level EntityId, then
     * SpawnData.id, then SpawnData.entity.id. A present but empty string is still returned as a
     * value.
     */
    private static Optional<String> legacySpawnerEntityId(CompoundTag legacy) {
        if (LegacyNbtCompat.contains(legacy, "EntityId", Tag.TAG_STRING)) {
            return Optional.of(legacy.getStringOr("EntityId", ""));
        }
        if (LegacyNbtCompat.contains(legacy, "SpawnData", Tag.TAG_COMPOUND)) {
            CompoundTag spawnData = legacy.getCompoundOrEmpty("SpawnData");
            if (LegacyNbtCompat.contains(spawnData, "id", Tag.TAG_STRING)) {
                return Optional.of(spawnData.getStringOr("id", ""));
            }
            if (LegacyNbtCompat.contains(spawnData, "entity", Tag.TAG_COMPOUND)) {
                CompoundTag entity = spawnData.getCompoundOrEmpty("entity");
                if (LegacyNbtCompat.contains(entity, "id", Tag.TAG_STRING)) {
                    return Optional.of(entity.getStringOr("id", ""));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a fresh tag from the entity's type id and world position and copies only the listed
     * keys when present; every other legacy key is dropped. The furnace timers are copied for any
     * container that has them.
     */
    private void applyContainer(BlockEntity blockEntity, CompoundTag legacy, LegacyPlacementTarget placementTarget,
                                BlockPos target, BlockPos worldPos, LegacyConversionReport report) {
        CompoundTag modern = baseBlockEntityTag(blockEntity, worldPos);
        copyCustomName(legacy, modern, placementTarget.registryAccess());
        copyString(legacy, modern, "Lock");
        copyString(legacy, modern, "LootTable");
        copyLong(legacy, modern, "LootTableSeed");
        copyShort(legacy, modern, "BurnTime");
        copyShort(legacy, modern, "CookTime");
        copyShort(legacy, modern, "CookTimeTotal");
        if (LegacyNbtCompat.contains(legacy, "Items", Tag.TAG_LIST)) {
            // The container size limits which slots generation may fill; non-container entities
            // pass 0.
            modern.put("Items", sanitizeItems(legacy.getListOrEmpty("Items"), containerSize(blockEntity), placementTarget, worldPos, placementTarget.random(), report));
        }
        // Data is loaded first, then the entity is marked changed, then the target is notified, so
        // the update sees the loaded contents.
        LegacyNbtCompat.loadWithComponents(blockEntity, modern, placementTarget.registryAccess());
        blockEntity.setChanged();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Replaces the block itself: SkullType picks the head kind, and a current state with a FACING
     * property selects the wall variant and keeps that facing. Otherwise Rot becomes the floor
     * rotation modulo 16, so -1 gives 15 and 18 gives 2.
     */
    private static void applySkull(CompoundTag legacy, LegacyPlacementTarget placementTarget, BlockPos target, BlockPos worldPos,
                                   LegacyConversionReport report) {
        BlockState currentState = placementTarget.getBlockState(target);
        boolean wallSkull = currentState.hasProperty(WallSkullBlock.FACING);
        int skullType = LegacyNbtCompat.contains(legacy, "SkullType", Tag.TAG_ANY_NUMERIC) ? legacy.getByteOr("SkullType", (byte) 0) : 0;
        BlockState state = legacySkullBlock(skullType, wallSkull)
                .defaultBlockState();
        if (wallSkull) {
            state = setIfPresent(state, WallSkullBlock.FACING, currentState.getValue(WallSkullBlock.FACING));
        } else {
            state = setIfPresent(state, SkullBlock.ROTATION, Math.floorMod(LegacyNbtCompat.contains(legacy, "Rot", Tag.TAG_ANY_NUMERIC) ? legacy.getByteOr("Rot", (byte) 0) : 0, 16));
        }
        // Setting the block can replace its block entity, so the entity is fetched again below
        // instead of reusing an earlier reference.
        placementTarget.setBlock(target, state);

        BlockEntity updated = placementTarget.getBlockEntity(target);
        if (updated instanceof SkullBlockEntity skull) {
            // Without an owner profile, the skull keeps the default data of the new block and is
            // only marked changed.
            Optional<ResolvableProfile> owner = legacySkullOwner(legacy, report);
            if (owner.isPresent()) {
                CompoundTag modern = baseBlockEntityTag(skull, worldPos);
                putProfile(modern, owner.get(), placementTarget.registryAccess());
                LegacyNbtCompat.loadWithComponents(skull, modern, placementTarget.registryAccess());
            }
            skull.setChanged();
        }
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Tries SkullOwner, then Owner, then a non-blank ExtraType string used as an unresolved player
     * name.
     */
    static Optional<ResolvableProfile> legacySkullOwner(CompoundTag legacy, LegacyConversionReport report) {
        Optional<ResolvableProfile> skullOwner = legacyGameProfile(legacy, "SkullOwner", report);
        if (skullOwner.isPresent()) {
            return skullOwner;
        }
        Optional<ResolvableProfile> owner = legacyGameProfile(legacy, "Owner", report);
        if (owner.isPresent()) {
            return owner;
        }
        if (LegacyNbtCompat.contains(legacy, "ExtraType", Tag.TAG_STRING) && !legacy.getStringOr("ExtraType", "").isBlank()) {
            return Optional.of(ResolvableProfile.createUnresolved(legacy.getStringOr("ExtraType", "")));
        }
        return Optional.empty();
    }

    /**
     * A string value becomes an unresolved profile by trimmed name, and a blank string yields
     * empty. A compound value is parsed, and a runtime failure while parsing is reported under
     * minecraft:skull and yields empty.
     */
    private static Optional<ResolvableProfile> legacyGameProfile(CompoundTag legacy, String key, LegacyConversionReport report) {
        if (LegacyNbtCompat.contains(legacy, key, Tag.TAG_STRING)) {
            String name = legacy.getStringOr(key, "").trim();
            return name.isBlank() ? Optional.empty() : Optional.of(ResolvableProfile.createUnresolved(name));
        }
        if (!LegacyNbtCompat.contains(legacy, key, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        try {
            return legacyResolvableProfile(legacy.getCompoundOrEmpty(key));
        } catch (RuntimeException e) {
            report.recordUnresolvedNbt("minecraft:skull", "legacy skull owner profile '" + key + "' could not be imported safely: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Without properties, a name wins over an id and produces an unresolved profile. With any
     * property, a resolved GameProfile is built, and id or name may then be null.
     */
    private static Optional<ResolvableProfile> legacyResolvableProfile(CompoundTag tag) {
        Optional<String> name = LegacyNbtCompat.contains(tag, "Name", Tag.TAG_STRING)
                && !tag.getStringOr("Name", "").isBlank()
                ? Optional.of(tag.getStringOr("Name", ""))
                : Optional.empty();
        Optional<UUID> id = legacyProfileId(tag);
        PropertyMap properties = legacyProfileProperties(tag);
        if (name.isEmpty() && id.isEmpty() && properties.isEmpty()) {
            return Optional.empty();
        }
        if (properties.isEmpty()) {
            if (name.isPresent()) {
                return Optional.of(ResolvableProfile.createUnresolved(name.get()));
            }
            if (id.isPresent()) {
                return Optional.of(ResolvableProfile.createUnresolved(id.get()));
            }
        }
        return Optional.of(ResolvableProfile.createResolved(new GameProfile(id.orElse(null), name.orElse(null), properties)));
    }

    /**
     * Accepts Id as an int array via uuidFromTag or as a UUID string. A malformed string throws
     * IllegalArgumentException inside the try and yields empty, as does any other tag type.
     */
    private static Optional<UUID> legacyProfileId(CompoundTag tag) {
        if (!tag.contains("Id")) {
            return Optional.empty();
        }
        Tag id = tag.get("Id");
        try {
            if (id != null && id.getId() == Tag.TAG_INT_ARRAY) {
                return LegacyNbtCompat.uuidFromTag(id);
            }
            if (LegacyNbtCompat.contains(tag, "Id", Tag.TAG_STRING)) {
                return Optional.of(UUID.fromString(tag.getStringOr("Id", "")));
            }
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Properties is a compound of lists keyed by property name. Each list entry with a Value
     * string becomes a Property, signed when Signature is present; entries without Value are
     * ignored. The multimap keeps several values under one name.
     */
    private static PropertyMap legacyProfileProperties(CompoundTag tag) {
        PropertyMap properties = new PropertyMap(ArrayListMultimap.create());
        if (!LegacyNbtCompat.contains(tag, "Properties", Tag.TAG_COMPOUND)) {
            return properties;
        }
        CompoundTag legacyProperties = tag.getCompoundOrEmpty("Properties");
        for (String propertyName : legacyProperties.keySet()) {
            ListTag values = legacyProperties.getListOrEmpty(propertyName);
            for (int i = 0; i < values.size(); i++) {
                CompoundTag valueTag = values.getCompoundOrEmpty(i);
                if (LegacyNbtCompat.contains(valueTag, "Value", Tag.TAG_STRING)) {
                    String value = valueTag.getStringOr("Value", "");
                    if (LegacyNbtCompat.contains(valueTag, "Signature", Tag.TAG_STRING)) {
                        properties.put(propertyName, new com.mojang.authlib.properties.Property(
                                propertyName,
                                value,
                                valueTag.getStringOr("Signature", "")));
                    } else {
                        properties.put(propertyName, new com.mojang.authlib.properties.Property(propertyName, value));
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Values 1 to 5 pick wither skeleton, zombie, player, creeper and dragon heads; 0 and any
     * other value, including negatives, give a skeleton skull.
     */
    private static net.minecraft.world.level.block.Block legacySkullBlock(int skullType, boolean wallSkull) {
        return switch (skullType) {
            case 1 -> wallSkull ? Blocks.WITHER_SKELETON_WALL_SKULL : Blocks.WITHER_SKELETON_SKULL;
            case 2 -> wallSkull ? Blocks.ZOMBIE_WALL_HEAD : Blocks.ZOMBIE_HEAD;
            case 3 -> wallSkull ? Blocks.PLAYER_WALL_HEAD : Blocks.PLAYER_HEAD;
            case 4 -> wallSkull ? Blocks.CREEPER_WALL_HEAD : Blocks.CREEPER_HEAD;
            case 5 -> wallSkull ? Blocks.DRAGON_WALL_HEAD : Blocks.DRAGON_HEAD;
            default -> wallSkull ? Blocks.SKELETON_WALL_SKULL : Blocks.SKELETON_SKULL;
        };
    }

    /**
     * Rebuilds the sign tag from legacy text lines, then loads it, marks the sign changed and
     * notifies the target.
     */
    private static void applySign(SignBlockEntity sign, CompoundTag legacy, LegacyPlacementTarget placementTarget,
                                  BlockPos target, BlockPos worldPos) {
        LegacyNbtCompat.loadWithComponents(sign, modernSignTag(sign, legacy, worldPos), placementTarget.registryAccess());
        sign.setChanged();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Banner color lives in the block, not the entity. When the legacy base color calls for a
     * different block, the block is swapped first and the new entity receives the data; if the
     * refetched entity is not a banner, the original reference is used.
     */
    private static void applyBanner(BannerBlockEntity banner, CompoundTag legacy, LegacyPlacementTarget placementTarget,
                                    BlockPos target, BlockPos worldPos) {
        DyeColor baseColor = legacyBannerBaseColor(legacy);
        BlockState currentState = placementTarget.getBlockState(target);
        BlockState coloredState = coloredBannerState(currentState, baseColor);
        if (!coloredState.equals(currentState)) {
            placementTarget.setBlock(target, coloredState);
            BlockEntity updated = placementTarget.getBlockEntity(target);
            if (updated instanceof BannerBlockEntity updatedBanner) {
                banner = updatedBanner;
            }
        }
        LegacyNbtCompat.loadWithComponents(
                banner,
                modernBannerTag(blockEntityTypeId(banner), legacy, worldPos, placementTarget.registryAccess()),
                placementTarget.registryAccess());
        banner.setChanged();
        placementTarget.markBlockUpdated(target);
    }

    /**
     * Uses empty registries, for callers that only need the tag shape.
     */
    static CompoundTag modernBannerTag(String blockEntityTypeId, CompoundTag legacy, BlockPos target) {
        return modernBannerTag(blockEntityTypeId, legacy, target, RegistryAccess.EMPTY);
    }

    /**
     * Only CustomName and Patterns are carried over; the base color is applied through the block
     * state instead.
     */
    static CompoundTag modernBannerTag(
            String blockEntityTypeId,
            CompoundTag legacy,
            BlockPos target,
            net.minecraft.core.HolderLookup.Provider registries
    ) {
        CompoundTag modern = baseBlockEntityTag(blockEntityTypeId, target);
        copyCustomName(legacy, modern, registries);
        if (LegacyNbtCompat.contains(legacy, "Patterns", Tag.TAG_LIST)) {
            modern.put("Patterns", modernBannerPatterns(legacy.getListOrEmpty("Patterns")));
        }
        return modern;
    }

    /**
     * Each pattern is copied so the legacy list is not modified; only Color is remapped, and other
     * keys are kept as they are.
     */
    private static ListTag modernBannerPatterns(ListTag legacyPatterns) {
        ListTag modernPatterns = new ListTag();
        for (int i = 0; i < legacyPatterns.size(); i++) {
            CompoundTag pattern = legacyPatterns.getCompoundOrEmpty(i).copy();
            if (LegacyNbtCompat.contains(pattern, "Color", Tag.TAG_ANY_NUMERIC)) {
                pattern.putInt("Color", legacyBannerColorId(pattern.getIntOr("Color", 0)));
            }
            modernPatterns.add(pattern);
        }
        return modernPatterns;
    }

    /**
     * A missing Base defaults to 15, which maps to color id 0.
     */
    private static DyeColor legacyBannerBaseColor(CompoundTag legacy) {
        return DyeColor.byId(legacyBannerColorId(LegacyNbtCompat.contains(legacy, "Base", Tag.TAG_ANY_NUMERIC) ? legacy.getIntOr("Base", 0) : 15));
    }

    /**
     * Example: damage 0 gives 15, 15 gives 0, 17 wraps to 1 and gives 14, and -1 wraps to 15 and
     * gives 0.
     */
    static int legacyBannerColorId(int legacyDyeDamage) {
        // Legacy banner NBT stores dye damage values, which run in reverse order to DyeColor ids.
        return 15 - Math.floorMod(legacyDyeDamage, 16);
    }

    /**
     * Chooses a wall banner when the current state has a wall facing, keeping that facing.
     * Otherwise it chooses a standing banner, keeping the current rotation or using 0 when the
     * state has none.
     */
    private static BlockState coloredBannerState(BlockState currentState, DyeColor baseColor) {
        if (currentState.hasProperty(WallBannerBlock.FACING)) {
            return setIfPresent(wallBannerBlock(baseColor).defaultBlockState(),
                    WallBannerBlock.FACING,
                    currentState.getValue(WallBannerBlock.FACING));
        }
        return setIfPresent(bannerBlock(baseColor).defaultBlockState(),
                BannerBlock.ROTATION,
                currentState.hasProperty(BannerBlock.ROTATION) ? currentState.getValue(BannerBlock.ROTATION) : 0);
    }

    /**
     * The switch covers every DyeColor constant, so each color maps to its standing banner block.
     */
    private static net.minecraft.world.level.block.Block bannerBlock(DyeColor color) {
        return switch (color) {
            case WHITE -> Blocks.WHITE_BANNER;
            case ORANGE -> Blocks.ORANGE_BANNER;
            case MAGENTA -> Blocks.MAGENTA_BANNER;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_BANNER;
            case YELLOW -> Blocks.YELLOW_BANNER;
            case LIME -> Blocks.LIME_BANNER;
            case PINK -> Blocks.PINK_BANNER;
            case GRAY -> Blocks.GRAY_BANNER;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_BANNER;
            case CYAN -> Blocks.CYAN_BANNER;
            case PURPLE -> Blocks.PURPLE_BANNER;
            case BLUE -> Blocks.BLUE_BANNER;
            case BROWN -> Blocks.BROWN_BANNER;
            case GREEN -> Blocks.GREEN_BANNER;
            case RED -> Blocks.RED_BANNER;
            case BLACK -> Blocks.BLACK_BANNER;
        };
    }

    /**
     * Same mapping as bannerBlock, but to the wall-mounted variant.
     */
    private static net.minecraft.world.level.block.Block wallBannerBlock(DyeColor color) {
        return switch (color) {
            case WHITE -> Blocks.WHITE_WALL_BANNER;
            case ORANGE -> Blocks.ORANGE_WALL_BANNER;
            case MAGENTA -> Blocks.MAGENTA_WALL_BANNER;
            case LIGHT_BLUE -> Blocks.LIGHT_BLUE_WALL_BANNER;
            case YELLOW -> Blocks.YELLOW_WALL_BANNER;
            case LIME -> Blocks.LIME_WALL_BANNER;
            case PINK -> Blocks.PINK_WALL_BANNER;
            case GRAY -> Blocks.GRAY_WALL_BANNER;
            case LIGHT_GRAY -> Blocks.LIGHT_GRAY_WALL_BANNER;
            case CYAN -> Blocks.CYAN_WALL_BANNER;
            case PURPLE -> Blocks.PURPLE_WALL_BANNER;
            case BLUE -> Blocks.BLUE_WALL_BANNER;
            case BROWN -> Blocks.BROWN_WALL_BANNER;
            case GREEN -> Blocks.GREEN_WALL_BANNER;
            case RED -> Blocks.RED_WALL_BANNER;
            case BLACK -> Blocks.BLACK_WALL_BANNER;
        };
    }

    /**
     * Uses the sign entity's registered type id as the tag id.
     */
    static CompoundTag modernSignTag(SignBlockEntity sign, CompoundTag legacy, BlockPos target) {
        return modernSignTag(blockEntityTypeId(sign), legacy, target);
    }

    /**
     * Reads Text1 to Text4, with missing lines becoming empty, and writes them only to front_text
     * together with color and glow. is_waxed is written only when the legacy tag has it.
     */
    static CompoundTag modernSignTag(String blockEntityTypeId, CompoundTag legacy, BlockPos target) {
        CompoundTag modern = baseBlockEntityTag(blockEntityTypeId, target);
        CompoundTag frontText = new CompoundTag();
        ListTag messages = new ListTag();
        for (int line = 0; line < 4; line++) {
            messages.add(net.minecraft.nbt.StringTag.valueOf(legacySignJson(legacy.getStringOr("Text" + (line + 1), ""))));
        }
        frontText.put("messages", messages);
        frontText.putString("color", legacySignColor(legacy));
        // Glowing text is true only when a numeric GlowingText is present and nonzero.
        frontText.putBoolean("has_glowing_text", LegacyNbtCompat.contains(legacy, "GlowingText", Tag.TAG_ANY_NUMERIC) && legacy.getBooleanOr("GlowingText", false));
        modern.put("front_text", frontText);
        if (LegacyNbtCompat.contains(legacy, "is_waxed", Tag.TAG_ANY_NUMERIC)) {
            modern.putBoolean("is_waxed", legacy.getBooleanOr("is_waxed", false));
        }
        return modern;
    }

    /**
     * A missing, blank or unknown color gives black; otherwise the name is trimmed and lowercased
     * before the lookup.
     */
    private static String legacySignColor(CompoundTag legacy) {
        if (!LegacyNbtCompat.contains(legacy, "Color", Tag.TAG_STRING)) {
            return "black";
        }
        String color = legacy.getStringOr("Color", "").trim().toLowerCase(Locale.ROOT);
        return SIGN_COLORS.contains(color) ? color : "black";
    }

    /**
     * Null or blank gives an empty text component. Trimmed text that looks like JSON and parses is
     * kept trimmed. Anything else is wrapped untrimmed as a JSON string, so Hello becomes
     * {"text":"Hello"} with quotes escaped.
     */
    private static String legacySignJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return "{\"text\":\"\"}";
        }
        String trimmed = raw.trim();
        if (looksLikeJson(trimmed)) {
            try {
                JsonParser.parseString(trimmed);
                return trimmed;
            } catch (JsonSyntaxException ignored) {
            }
        }
        return "{\"text\":" + new JsonPrimitive(raw).toString() + "}";
    }

    /**
     * A cheap prefix test that decides whether parsing is worth trying.
     */
    private static boolean looksLikeJson(String raw) {
        return raw.startsWith("{") || raw.startsWith("[") || raw.startsWith("\"");
    }

    /**
     * Generation markers are expanded into generated stacks; other entries are resolved through
     * the item resolver. Slotted items go into a map keyed by unsigned slot, so a later item in
     * the same slot replaces an earlier one while the slot keeps its first position in the order.
     * The output lists unslotted items first, then slotted ones.
     */
    private ListTag sanitizeItems(ListTag legacyItems, int slotCount, LegacyPlacementTarget placementTarget, BlockPos target,
                                  RandomSource random, LegacyConversionReport report) {
        Map<Integer, CompoundTag> sanitizedBySlot = new LinkedHashMap<>();
        ListTag unslotted = new ListTag();
        for (int i = 0; i < legacyItems.size(); i++) {
            CompoundTag legacyItem = legacyItems.getCompoundOrEmpty(i);
            if (inventoryGenerationHandler.isGenerationMarker(legacyItem)) {
                for (LegacyInventoryGenerationHandler.GeneratedItem generated
                        : inventoryGenerationHandler.generate(legacyItem, slotCount, sanitizedBySlot.keySet(), placementTarget.level(), target, random, report)) {
                    addGeneratedItem(sanitizedBySlot, unslotted, generated.slot(), generated.stack(), placementTarget.registryAccess());
                }
                continue;
            }

            Optional<String> extractedId = inventoryGenerationHandler.legacyItemId(legacyItem);
            if (extractedId.isEmpty()) {
                report.recordMissingItem("<empty>", "legacy item stack has no id; skipping item");
                continue;
            }
            String legacyId = extractedId.get();
            // Count defaults to 1 when missing; a zero or negative byte is raised to 1 further
            // down.
            int damage = LegacyNbtCompat.contains(legacyItem, "Damage", Tag.TAG_ANY_NUMERIC) ? legacyItem.getShortOr("Damage", (short) 0) : 0;
            int count = LegacyNbtCompat.contains(legacyItem, "Count", Tag.TAG_ANY_NUMERIC) ? legacyItem.getByteOr("Count", (byte) 0) : 1;
            Optional<CompoundTag> tag = LegacyNbtCompat.contains(legacyItem, "tag", Tag.TAG_COMPOUND) ? Optional.of(legacyItem.getCompoundOrEmpty("tag")) : Optional.empty();
            Optional<ItemStack> resolved = itemResolver.resolve(legacyId, damage, tag, report);
            // Unresolved or empty stacks are dropped here without a report line of their own.
            if (resolved.isEmpty() || resolved.get().isEmpty()) {
                continue;
            }
            ItemStack stack = resolved.get();
            stack.setCount(Math.max(1, count));
            CompoundTag modernItem = saveStack(stack, placementTarget.registryAccess());
            if (LegacyNbtCompat.contains(legacyItem, "Slot", Tag.TAG_ANY_NUMERIC)) {
                // A stored byte of -1 is read as slot 255.
                sanitizedBySlot.put(Byte.toUnsignedInt(legacyItem.getByteOr("Slot", (byte) 0)), withSlot(modernItem, Byte.toUnsignedInt(legacyItem.getByteOr("Slot", (byte) 0))));
            } else {
                unslotted.add(modernItem);
            }
        }
        ListTag sanitized = new ListTag();
        unslotted.forEach(sanitized::add);
        sanitizedBySlot.values().forEach(sanitized::add);
        return sanitized;
    }

    /**
     * A negative generated slot means no fixed slot, so the item joins the unslotted list.
     */
    private static void addGeneratedItem(Map<Integer, CompoundTag> sanitizedBySlot, ListTag unslotted, int slot, ItemStack stack,
                                         net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag modernItem = saveStack(stack, registries);
        if (slot >= 0) {
            sanitizedBySlot.put(slot, withSlot(modernItem, slot));
        } else {
            unslotted.add(modernItem);
        }
    }

    private static CompoundTag saveStack(ItemStack stack, net.minecraft.core.HolderLookup.Provider registries) {
        return LegacyNbtCompat.saveItemStack(stack, registries);
    }

    /**
     * Encodes with a registry-aware NBT context; an encoding error throws IllegalStateException,
     * which apply catches and reports.
     */
    private static void putProfile(CompoundTag tag, ResolvableProfile profile, net.minecraft.core.HolderLookup.Provider registries) {
        DataResult<Tag> result = ResolvableProfile.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), profile);
        tag.put("profile", result.getOrThrow(message -> new IllegalStateException("Could not save skull profile: " + message)));
    }

    /**
     * Writes the slot into the tag it was given and returns that same tag.
     */
    private static CompoundTag withSlot(CompoundTag item, int slot) {
        item.putByte("Slot", (byte) slot);
        return item;
    }

    private static int containerSize(BlockEntity blockEntity) {
        return blockEntity instanceof Container container ? container.getContainerSize() : 0;
    }

    private static CompoundTag baseBlockEntityTag(BlockEntity blockEntity, BlockPos target) {
        return baseBlockEntityTag(blockEntityTypeId(blockEntity), target);
    }

    /**
     * Every rebuilt tag starts from the type id and absolute coordinates, so loading does not
     * depend on any legacy id or position.
     */
    private static CompoundTag baseBlockEntityTag(String blockEntityTypeId, BlockPos target) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", blockEntityTypeId);
        tag.putInt("x", target.getX());
        tag.putInt("y", target.getY());
        tag.putInt("z", target.getZ());
        return tag;
    }

    /**
     * Falls back to the type's string form when the type has no registry key.
     */
    private static String blockEntityTypeId(BlockEntity blockEntity) {
        Identifier typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
        return typeId != null ? typeId.toString() : String.valueOf(blockEntity.getType());
    }

    /**
     * Package-level check that applies the same normalization as apply.
     */
    static boolean isStaticLegacyBlockEntityId(String legacyId) {
        return STATIC_LEGACY_BLOCK_ENTITY_IDS.contains(normalizeBlockEntityId(legacyId));
    }

    static boolean isRcInternalBlockEntityId(String legacyId) {
        return RC_INTERNAL_BLOCK_ENTITY_IDS.contains(normalizeBlockEntityId(legacyId));
    }

    private static void copyString(CompoundTag from, CompoundTag to, String key) {
        if (LegacyNbtCompat.contains(from, key, Tag.TAG_STRING)) {
            to.putString(key, from.getStringOr(key, ""));
        }
    }

    /**
     * Values that start with {, [ or " after trimming are stored unchanged without parsing; any
     * other name is wrapped as a JSON text component.
     */
    private static void copyCustomName(CompoundTag from, CompoundTag to, net.minecraft.core.HolderLookup.Provider registries) {
        if (!LegacyNbtCompat.contains(from, "CustomName", Tag.TAG_STRING)) {
            return;
        }
        String customName = from.getStringOr("CustomName", "");
        String trimmed = customName.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
            to.putString("CustomName", customName);
        } else {
            to.putString("CustomName", "{\"text\":" + new JsonPrimitive(customName).toString() + "}");
        }
    }

    /**
     * Accepts any numeric width and stores it as a long.
     */
    private static void copyLong(CompoundTag from, CompoundTag to, String key) {
        if (LegacyNbtCompat.contains(from, key, Tag.TAG_ANY_NUMERIC)) {
            to.putLong(key, from.getLongOr(key, 0L));
        }
    }

    /**
     * Accepts any numeric width and stores it narrowed to a short.
     */
    private static void copyShort(CompoundTag from, CompoundTag to, String key) {
        if (LegacyNbtCompat.contains(from, key, Tag.TAG_ANY_NUMERIC)) {
            to.putShort(key, from.getShortOr(key, (short) 0));
        }
    }

    /**
     * Returns the state unchanged when it lacks the property, so a mismatched block does not
     * throw.
     */
    private static <T extends Comparable<T>> BlockState setIfPresent(BlockState state, net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    /**
     * Null becomes empty, and the id is trimmed. Four short legacy names map to modern ids; any
     * other id is lowercased, with minecraft: added when there is no namespace, so "Sign" gives
     * "minecraft:sign".
     */
    private static String normalizeBlockEntityId(String id) {
        String normalized = id == null ? "" : id.trim();
        return switch (normalized.toLowerCase(Locale.ROOT)) {
            case "chest" -> "minecraft:chest";
            case "furnace" -> "minecraft:furnace";
            case "trap" -> "minecraft:dispenser";
            case "mobspawner" -> "minecraft:mob_spawner";
            default -> normalized.contains(":") ? normalized.toLowerCase(Locale.ROOT) : "minecraft:" + normalized.toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Counts of entries applied and skipped in one call.
     */
    public record Result(int applied, int skipped) {
    }
}

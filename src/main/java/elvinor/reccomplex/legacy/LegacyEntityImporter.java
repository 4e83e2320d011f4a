/*
 * Places a structure's stored legacy entities into a target world, each at its position offset
 * from a placement origin. The code first hands off to modern NBT placement when the structure
 * uses it; otherwise it reads the "entities" list from the structure's world data. Each entry goes
 * through entity-type resolution, a sanitizing pass over a copy of its tag, entity loading and a
 * write-permission check before it is added. Problems are written to the shared report instead of
 * being thrown. Totals come back in a Result.
 */
package elvinor.reccomplex.legacy;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * Stateless apart from the two resolvers and the item-id helper built from them, so one instance
 * can serve many apply calls.
 */
public final class LegacyEntityImporter {
    private final LegacyEntityResolver entityResolver;
    private final LegacyItemResolver itemResolver;
    private final LegacyInventoryGenerationHandler itemIdExtractor;

    public LegacyEntityImporter(LegacyEntityResolver entityResolver, LegacyItemResolver itemResolver) {
        this.entityResolver = entityResolver;
        this.itemResolver = itemResolver;
        // The helper is used here only through legacyItemId, to read an item id from a legacy item
        // tag.
        this.itemIdExtractor = new LegacyInventoryGenerationHandler(new LegacyInventoryGeneratorLibrary(), itemResolver);
    }

    /**
     * Walks the entity list in order and counts outcomes. Ids that fail to resolve count as
     * missing; blank ids, load failures, rejections and exceptions count as corrupted. An entity
     * whose block position the target will not write to is dropped without being counted in any
     * total.
     */
    public Result apply(LegacyStructure structure, LegacyPlacementTarget target, BlockPos origin, LegacyConversionReport report) {
        if (LegacyModernStructureNbt.usesModernNbtPlacement(structure)) {
            return LegacyModernNbtPlacement.applyEntities(structure, target, origin, report);
        }
        // A structure with no entity list, or with "entities" stored as some other tag type,
        // yields an all-zero result.
        if (!LegacyNbtCompat.contains(structure.worldData(), "entities", Tag.TAG_LIST))
        {
            return Result.empty();
        }

        ListTag entities = structure.worldData().getListOrEmpty("entities");
        int placed = 0;
        int missingSkipped = 0;
        int corruptedSkipped = 0;
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag legacy = entities.getCompoundOrEmpty(i);
            String legacyId = legacy.getStringOr("id", "");
            if (legacyId.isBlank()) {
                report.recordUnresolvedNbt(structure.id(), "legacy entity has no id; skipping entity");
                corruptedSkipped++;
                continue;
            }
            // The whole legacy tag is passed along with the id so the resolver can use its other
            // fields when choosing a type.
            Optional<EntityType<?>> entityType = entityResolver.resolve(legacyId, Optional.of(legacy), report);
            if (entityType.isEmpty()) {
                missingSkipped++;
                continue;
            }

            // Prefers the registry key of the resolved type; if the registry gives no key, the
            // legacy id is normalized as a fallback.
            String modernId = modernEntityId(entityType.get())
                    .orElseGet(() -> DirectLegacyEntityResolver.normalizeEntityId(legacyId));
            CompoundTag modern = sanitizeEntityTag(legacy, modernId, origin, itemIdExtractor, itemResolver, target.registryAccess(), report);
            try {
                // The callback runs for each loaded entity and gives it a random UUID. Pasting the
                // same structure twice then never yields two entities with the same identity.
                Entity entity = EntityType.loadEntityRecursive(modern, target.level(), EntitySpawnReason.LOAD, loaded -> {
                    loaded.setUUID(UUID.randomUUID());
                    return loaded;
                });
                if (entity != null) {
                    if (target.allowsWrite(entity.blockPosition())) {
                        if (target.addFreshEntity(entity)) {
                            placed++;
                        } else {
                            report.recordUnresolvedNbt(modernId, "server rejected sanitized legacy entity; skipping entity");
                            corruptedSkipped++;
                        }
                    }
                } else {
                    report.recordUnresolvedNbt(modernId, "registered entity could not be instantiated from sanitized legacy NBT; skipping entity");
                    corruptedSkipped++;
                }
            } catch (RuntimeException e) {
                report.recordUnresolvedNbt(modernId, "failed to import legacy entity: " + e.getMessage());
                corruptedSkipped++;
            }
        }
        return new Result(placed, missingSkipped, corruptedSkipped);
    }

    /**
     * Variant for callers with no level at hand: item stacks are saved against an empty registry
     * lookup.
     */
    static CompoundTag sanitizeEntityTag(CompoundTag legacy, String modernId, BlockPos origin,
                                         LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver,
                                         LegacyConversionReport report) {
        return sanitizeEntityTag(legacy, modernId, origin, itemIdExtractor, itemResolver, RegistryAccess.EMPTY, report);
    }

    /**
     * Works on a copy, so the caller's legacy tag is left as it was. Hanging-tile normalization
     * must come before offsetPosition, because it reads the still-local Pos to work out the anchor
     * block; in the other order the origin would be added twice.
     */
    static CompoundTag sanitizeEntityTag(CompoundTag legacy, String modernId, BlockPos origin,
                                         LegacyInventoryGenerationHandler itemIdExtractor, LegacyItemResolver itemResolver,
                                         HolderLookup.Provider registries,
                                         LegacyConversionReport report) {
        CompoundTag modern = legacy.copy();
        modern.putString("id", modernId);
        removeUnsafeIdentityData(modern);
        sanitizeCustomName(modern, modernId, report);
        normalizeHangingEntityTile(modern, origin);
        offsetPosition(modern, origin);
        convertPaintingVariant(modern);
        convertEntityItem(modern, "Item", itemIdExtractor, itemResolver, registries, report);
        convertItemList(modern, "HandItems", itemIdExtractor, itemResolver, registries, report);
        convertItemList(modern, "ArmorItems", itemIdExtractor, itemResolver, registries, report);
        sanitizeAttributes(modern, report);
        return modern;
    }

    /**
     * Anything other than a string is removed. Blank or "null" (any case) is removed without a
     * report. JSON-looking text that parses is kept as it is. Any other text becomes a JSON text
     * component, so Bob is stored as {"text":"Bob"}.
     */
    private static void sanitizeCustomName(CompoundTag entity, String modernId, LegacyConversionReport report) {
        if (!entity.contains("CustomName")) {
            return;
        }
        if (!LegacyNbtCompat.contains(entity, "CustomName", Tag.TAG_STRING)) {
            entity.remove("CustomName");
            report.recordUnresolvedNbt(modernId, "legacy entity CustomName is not a string; stripping before entity load");
            return;
        }

        String customName = entity.getStringOr("CustomName", "");
        String trimmed = customName.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            entity.remove("CustomName");
            return;
        }
        // Only text that starts like a JSON object, array or string is tried as JSON. Text that
        // fails to parse falls through and is wrapped like plain text, quotes and all.
        if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
            if (isValidJson(customName)) {
                return;
            }
            report.recordUnresolvedNbt(modernId, "legacy entity CustomName is invalid JSON; preserving it as plain text");
        }
        // JsonPrimitive escapes the text, so embedded quotes or backslashes still give valid JSON.
        entity.putString("CustomName", "{\"text\":" + new JsonPrimitive(customName).toString() + "}");
    }

    /**
     * Checks syntax only. It does not check that the value is a valid text component.
     */
    private static boolean isValidJson(String value) {
        try {
            JsonParser.parseString(value);
            return true;
        } catch (JsonSyntaxException ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the list, keeping only attributes whose legacy name maps to a modern id. If none
     * survive, the key is removed rather than left as an empty list.
     */
    private static void sanitizeAttributes(CompoundTag entity, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(entity, "Attributes", Tag.TAG_LIST)) {
            return;
        }

        ListTag legacyAttributes = entity.getListOrEmpty("Attributes");
        ListTag modernAttributes = new ListTag();
        for (int i = 0; i < legacyAttributes.size(); i++) {
            CompoundTag legacyAttribute = legacyAttributes.getCompoundOrEmpty(i);
            String legacyName = legacyAttribute.getStringOr("Name", "");
            Optional<String> modernName = LegacyAttributeIdMapper.modernAttributeId(legacyName);
            if (modernName.isEmpty()) {
                report.recordUnresolvedNbt("entity attribute",
                        "unknown legacy attribute '" + legacyName + "'; stripping before entity load");
                continue;
            }
            // The copy keeps every other field of the attribute; only Name is replaced and the
            // modifiers are cleaned.
            CompoundTag modernAttribute = legacyAttribute.copy();
            modernAttribute.putString("Name", modernName.get());
            sanitizeAttributeModifiers(modernAttribute, modernName.get(), report);
            modernAttributes.add(modernAttribute);
        }
        if (modernAttributes.isEmpty()) {
            entity.remove("Attributes");
        } else {
            entity.put("Attributes", modernAttributes);
        }
    }

    /**
     * Same rebuild pattern as attributes: each modifier is cleaned or dropped, and an empty result
     * removes the Modifiers key.
     */
    private static void sanitizeAttributeModifiers(CompoundTag attribute, String modernAttributeName, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(attribute, "Modifiers", Tag.TAG_LIST)) {
            return;
        }

        ListTag legacyModifiers = attribute.getListOrEmpty("Modifiers");
        ListTag modernModifiers = new ListTag();
        for (int i = 0; i < legacyModifiers.size(); i++) {
            CompoundTag legacyModifier = legacyModifiers.getCompoundOrEmpty(i);
            Optional<CompoundTag> modernModifier = sanitizeEntityAttributeModifier(legacyModifier, modernAttributeName, report);
            modernModifier.ifPresent(modernModifiers::add);
        }
        if (modernModifiers.isEmpty()) {
            attribute.remove("Modifiers");
        } else {
            attribute.put("Modifiers", modernModifiers);
        }
    }

    /**
     * A modifier with no UUID in any form is dropped. A blank or non-string Name is filled with
     * the attribute's modern id.
     */
    private static Optional<CompoundTag> sanitizeEntityAttributeModifier(CompoundTag legacyModifier, String modernAttributeName, LegacyConversionReport report) {
        Optional<UUID> uuid = modifierUuid(legacyModifier);
        if (uuid.isEmpty()) {
            report.recordUnresolvedNbt("entity attribute",
                    "legacy modifier for '" + modernAttributeName + "' has no UUID; stripping modifier");
            return Optional.empty();
        }
        CompoundTag modernModifier = legacyModifier.copy();
        if (!LegacyNbtCompat.contains(modernModifier, "Name", Tag.TAG_STRING)
                || modernModifier.getStringOr("Name", "").isBlank()) {
            modernModifier.putString("Name", modernAttributeName);
        }
        // Whichever form the UUID was read from, it is written back under "UUID" and the split
        // long fields are removed, so only one form remains.
        LegacyNbtCompat.putUUID(modernModifier, "UUID", uuid.get());
        modernModifier.remove("UUIDMost");
        modernModifier.remove("UUIDLeast");
        return Optional.of(modernModifier);
    }

    /**
     * Tries the single "UUID" field first, then the pair of numeric UUIDMost and UUIDLeast longs.
     * Both halves must be present for the pair to be used.
     */
    private static Optional<UUID> modifierUuid(CompoundTag modifier) {
        if (LegacyNbtCompat.hasUUID(modifier, "UUID")) {
            return LegacyNbtCompat.getUUID(modifier, "UUID");
        }
        if (LegacyNbtCompat.contains(modifier, "UUIDMost", Tag.TAG_ANY_NUMERIC)
                && LegacyNbtCompat.contains(modifier, "UUIDLeast", Tag.TAG_ANY_NUMERIC)) {
            return Optional.of(new UUID(modifier.getLongOr("UUIDMost", 0L), modifier.getLongOr("UUIDLeast", 0L)));
        }
        return Optional.empty();
    }

    /**
     * Clears saved identity, owner, leash and rider data. The loaded entity is then a fresh,
     * standalone copy with no ties to entities from the saved world.
     */
    private static void removeUnsafeIdentityData(CompoundTag tag) {
        tag.remove("UUID");
        tag.remove("UUIDMost");
        tag.remove("UUIDLeast");
        tag.remove("PersistentIDMSB");
        tag.remove("PersistentIDLSB");
        tag.remove("OwnerUUID");
        tag.remove("Leash");
        tag.remove("Leashed");
        tag.remove("Passengers");
    }

    /**
     * Turns the structure-local Pos into world coordinates. Missing or short lists count the
     * missing axes as 0, so an entity with no Pos lands exactly at origin. Pos (1.5, 0, 2.25) at
     * origin (100, 64, -10) becomes (101.5, 64, -7.75).
     */
    private static void offsetPosition(CompoundTag tag, BlockPos origin) {
        ListTag pos = LegacyNbtCompat.contains(tag, "Pos", Tag.TAG_LIST)
                ? tag.getListOrEmpty("Pos")
                : new ListTag();
        double x = pos.size() > 0 ? pos.getDoubleOr(0, 0.0D) : 0.0D;
        double y = pos.size() > 1 ? pos.getDoubleOr(1, 0.0D) : 0.0D;
        double z = pos.size() > 2 ? pos.getDoubleOr(2, 0.0D) : 0.0D;
        ListTag modernPos = new ListTag();
        modernPos.add(DoubleTag.valueOf(origin.getX() + x));
        modernPos.add(DoubleTag.valueOf(origin.getY() + y));
        modernPos.add(DoubleTag.valueOf(origin.getZ() + z));
        tag.put("Pos", modernPos);
    }

    /**
     * Applies only to item frames, glow item frames and paintings, checked against the id already
     * rewritten to its modern form. Stored Tile values are kept if they lie within one block of
     * the anchor worked out from Pos; otherwise that anchor is used. Either way the value is
     * shifted by origin.
     */
    private static void normalizeHangingEntityTile(CompoundTag tag, BlockPos origin) {
        if (!isHangingEntity(tag.getStringOr("id", ""))) {
            return;
        }

        normalizeHangingFacing(tag);

        BlockPos localAnchor = localHangingAnchor(tag);
        if (hasConsistentHangingTile(tag, localAnchor)) {
            putHangingTile(tag,
                    origin.getX() + tag.getIntOr("TileX", 0),
                    origin.getY() + tag.getIntOr("TileY", 0),
                    origin.getZ() + tag.getIntOr("TileZ", 0));
            return;
        }

        putHangingTile(tag, origin.getX() + localAnchor.getX(), origin.getY() + localAnchor.getY(), origin.getZ() + localAnchor.getZ());
    }

    /**
     * Writes the same block both as the separate Tile fields and as the block_pos int array, so
     * both keys agree after import.
     */
    private static void putHangingTile(CompoundTag tag, int x, int y, int z) {
        tag.putInt("TileX", x);
        tag.putInt("TileY", y);
        tag.putInt("TileZ", z);
        tag.putIntArray("block_pos", new int[] {x, y, z});
    }

    private static boolean isHangingEntity(String modernId) {
        return "minecraft:item_frame".equals(modernId)
                || "minecraft:glow_item_frame".equals(modernId)
                || "minecraft:painting".equals(modernId);
    }

    /**
     * Paintings store the 0 to 3 horizontal index under lowercase "facing". Frames store a 3D
     * direction index under "Facing".
     */
    private static void normalizeHangingFacing(CompoundTag tag) {
        OptionalInt legacyFacing = legacyHangingFacing(tag);
        if (legacyFacing.isEmpty()) {
            return;
        }

        int horizontal = legacyHorizontalIndex(legacyFacing.getAsInt());
        if ("minecraft:painting".equals(tag.getStringOr("id", ""))) {
            tag.putByte("facing", (byte) horizontal);
        } else {
            tag.putByte("Facing", (byte) legacyHorizontalToModern3d(horizontal));
        }
    }

    /**
     * Checks Direction, then Dir, then Facing, then facing, and takes the first one that is
     * numeric. A frame that already carries Facing is therefore reduced mod 4 and remapped again.
     */
    private static OptionalInt legacyHangingFacing(CompoundTag tag) {
        if (LegacyNbtCompat.contains(tag, "Direction", Tag.TAG_ANY_NUMERIC)) {
            return OptionalInt.of(tag.getByteOr("Direction", (byte) 0));
        }
        if (LegacyNbtCompat.contains(tag, "Dir", Tag.TAG_ANY_NUMERIC)) {
            return OptionalInt.of(tag.getByteOr("Dir", (byte) 0));
        }
        if (LegacyNbtCompat.contains(tag, "Facing", Tag.TAG_ANY_NUMERIC)) {
            return OptionalInt.of(tag.getByteOr("Facing", (byte) 0));
        }
        if (LegacyNbtCompat.contains(tag, "facing", Tag.TAG_ANY_NUMERIC)) {
            return OptionalInt.of(tag.getByteOr("facing", (byte) 0));
        }
        return OptionalInt.empty();
    }

    /**
     * Reduces any value to 0 to 3; the abs handles negative remainders, so -1 gives 1 and 6 gives
     * 2.
     */
    private static int legacyHorizontalIndex(int legacyFacing) {
        return Math.abs(legacyFacing % 4);
    }

    /**
     * Remaps a horizontal index to the 3D index frames use, for example 1 becomes 4. Because
     * inputs are already 0 to 3, the default branch is only a guard.
     */
    private static int legacyHorizontalToModern3d(int horizontal) {
        return switch (horizontal) {
            case 0 -> 3;
            case 1 -> 4;
            case 2 -> 2;
            case 3 -> 5;
            default -> 3;
        };
    }

    /**
     * Works out the local block a hanging entity hangs on from its Pos. For a painting 32 pixels
     * tall with y 10.5, that is floor(10.5 - 0.5 - 0.5) = 9; for a frame with y 10.5, it is
     * floor(10.0) = 10.
     */
    private static BlockPos localHangingAnchor(CompoundTag tag) {
        ListTag pos = LegacyNbtCompat.contains(tag, "Pos", Tag.TAG_LIST)
                ? tag.getListOrEmpty("Pos")
                : new ListTag();
        double x = pos.size() > 0 ? pos.getDoubleOr(0, 0.0D) : 0.0D;
        double y = pos.size() > 1 ? pos.getDoubleOr(1, 0.0D) : 0.0D;
        double z = pos.size() > 2 ? pos.getDoubleOr(2, 0.0D) : 0.0D;
        return new BlockPos(floorStable(x), floorStable(y - 0.5D - hangingVerticalOffset(tag)), floorStable(z));
    }

    /**
     * Heights that are a multiple of 32 pixels (32 and 64) shift the anchor down by an extra half
     * block. 16 and 48 do not, since 48 % 32 is 16.
     */
    private static double hangingVerticalOffset(CompoundTag tag) {
        return paintingHeightPixels(tag) % 32 == 0 ? 0.5D : 0.0D;
    }

    /**
     * Any non-painting counts as 16 pixels tall. A legacy Motive takes priority over a modern
     * variant, and unknown names also give 16.
     */
    private static int paintingHeightPixels(CompoundTag tag) {
        if (!"minecraft:painting".equals(tag.getStringOr("id", ""))) {
            return 16;
        }
        String motive = LegacyNbtCompat.contains(tag, "Motive", Tag.TAG_STRING)
                ? legacyPaintingVariant(tag.getStringOr("Motive", ""))
                : tag.getStringOr("variant", "");
        if (motive.startsWith("minecraft:")) {
            motive = motive.substring("minecraft:".length());
        }
        return switch (motive) {
            case "pointer", "pigscene", "burning_skull" -> 48;
            case "skeleton", "donkey_kong" -> 64;
            case "wanderer", "graham", "match", "bust", "stage", "void", "skull_and_roses", "wither", "fighters" -> 32;
            default -> 16;
        };
    }

    /**
     * The tiny epsilon stops floating error from dropping a value down a block: 9.99999999 floors
     * to 10, not 9.
     */
    private static int floorStable(double value) {
        return (int) Math.floor(value + 0.0000001D);
    }

    /**
     * All three Tile fields must be numeric; a tile more than one block from the anchor on any
     * axis is treated as stale.
     */
    private static boolean hasConsistentHangingTile(CompoundTag tag, BlockPos localAnchor) {
        if (!LegacyNbtCompat.contains(tag, "TileX", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "TileY", Tag.TAG_ANY_NUMERIC)
                || !LegacyNbtCompat.contains(tag, "TileZ", Tag.TAG_ANY_NUMERIC)) {
            return false;
        }
        return Math.abs(tag.getIntOr("TileX", 0) - localAnchor.getX()) <= 1
                && Math.abs(tag.getIntOr("TileY", 0) - localAnchor.getY()) <= 1
                && Math.abs(tag.getIntOr("TileZ", 0) - localAnchor.getZ()) <= 1;
    }

    /**
     * Only fills in variant when a painting has a string Motive and no string variant yet, so an
     * existing modern variant is never overwritten.
     */
    private static void convertPaintingVariant(CompoundTag tag) {
        if (!"minecraft:painting".equals(tag.getStringOr("id", ""))
                || LegacyNbtCompat.contains(tag, "variant", Tag.TAG_STRING)
                || !LegacyNbtCompat.contains(tag, "Motive", Tag.TAG_STRING)) {
            return;
        }
        tag.putString("variant", "minecraft:" + legacyPaintingVariant(tag.getStringOr("Motive", "")));
    }

    /**
     * Blank or null motives fall back to "kebab". All-lowercase names such as "skullandroses"
     * cannot be split by the camel-case regex, so they are spelled out explicitly; "SkullAndRoses"
     * would reach the same result through the default branch.
     */
    private static String legacyPaintingVariant(String motive) {
        String trimmed = motive == null ? "" : motive.trim();
        if (trimmed.isEmpty()) {
            return "kebab";
        }
        return switch (trimmed.toLowerCase(Locale.ROOT)) {
            case "skullandroses" -> "skull_and_roses";
            case "burningskull" -> "burning_skull";
            case "donkeykong" -> "donkey_kong";
            // Adds an underscore at each lower-to-upper case change, then turns spaces and dashes
            // into underscores, so "Donkey Kong" or "DonkeyKong" becomes "donkey_kong".
            default -> trimmed
                    .replaceAll("([a-z])([A-Z])", "$1_$2")
                    .replace(' ', '_')
                    .replace('-', '_')
                    .toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Converts a single item compound such as an item entity's Item. If conversion fails, the key
     * is removed instead of leaving the legacy stack in place.
     */
    private static void convertEntityItem(CompoundTag entity, String key, LegacyInventoryGenerationHandler itemIdExtractor,
                                          LegacyItemResolver itemResolver, HolderLookup.Provider registries, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(entity, key, Tag.TAG_COMPOUND)) {
            return;
        }
        Optional<CompoundTag> converted = convertItem(entity.getCompoundOrEmpty(key), itemIdExtractor, itemResolver, registries, report);
        if (converted.isPresent()) {
            entity.put(key, converted.get());
        } else {
            entity.remove(key);
        }
    }

    /**
     * Items that fail to convert become empty compounds rather than being dropped, so each
     * remaining item keeps its index in the list.
     */
    private static void convertItemList(CompoundTag entity, String key, LegacyInventoryGenerationHandler itemIdExtractor,
                                        LegacyItemResolver itemResolver, HolderLookup.Provider registries, LegacyConversionReport report) {
        if (!LegacyNbtCompat.contains(entity, key, Tag.TAG_LIST)) {
            return;
        }
        ListTag legacyItems = entity.getListOrEmpty(key);
        ListTag modernItems = new ListTag();
        for (int i = 0; i < legacyItems.size(); i++) {
            modernItems.add(convertItem(legacyItems.getCompoundOrEmpty(i), itemIdExtractor, itemResolver, registries, report).orElseGet(CompoundTag::new));
        }
        entity.put(key, modernItems);
    }

    /**
     * An empty input stays an empty stack without reporting anything. Missing ids and unresolved
     * items give an empty Optional, which callers treat as an empty slot.
     */
    private static Optional<CompoundTag> convertItem(CompoundTag legacyItem, LegacyInventoryGenerationHandler itemIdExtractor,
                                                     LegacyItemResolver itemResolver, HolderLookup.Provider registries,
                                                     LegacyConversionReport report) {
        if (legacyItem.isEmpty()) {
            return Optional.of(new CompoundTag());
        }
        Optional<String> legacyId = itemIdExtractor.legacyItemId(legacyItem);
        if (legacyId.isEmpty()) {
            report.recordMissingItem("<empty>", "legacy entity item stack has no id; skipping item");
            return Optional.empty();
        }
        // Damage and the tag compound are passed to the resolver so it can pick a modern item from
        // legacy data-value variants.
        int damage = LegacyNbtCompat.contains(legacyItem, "Damage", Tag.TAG_ANY_NUMERIC)
                ? legacyItem.getShortOr("Damage", (short) 0)
                : 0;
        int count = LegacyNbtCompat.contains(legacyItem, "Count", Tag.TAG_ANY_NUMERIC)
                ? legacyItem.getByteOr("Count", (byte) 0)
                : 1;
        Optional<CompoundTag> tag = LegacyNbtCompat.contains(legacyItem, "tag", Tag.TAG_COMPOUND)
                ? Optional.of(legacyItem.getCompoundOrEmpty("tag"))
                : Optional.empty();
        Optional<ItemStack> resolved = itemResolver.resolve(legacyId.get(), damage, tag, report);
        if (resolved.isEmpty() || resolved.get().isEmpty()) {
            return Optional.empty();
        }
        ItemStack stack = resolved.get();
        // A Count of 0 or below, including byte values that read as negative, becomes 1, so a
        // resolved stack is never saved with zero items.
        stack.setCount(Math.max(1, count));
        return Optional.of(LegacyNbtCompat.saveItemStack(stack, registries));
    }

    /**
     * Gives empty if the registry lookup returns no key, which makes apply fall back to the
     * normalized legacy id.
     */
    private static Optional<String> modernEntityId(EntityType<?> entityType) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entityType);
        return id != null ? Optional.of(id.toString()) : Optional.empty();
    }

    /**
     * Counts for one apply call. Entities skipped because their block position could not be
     * written are not included in any of these fields.
     */
    public record Result(int placed, int missingSkipped, int corruptedSkipped) {
        public static Result empty() {
            return new Result(0, 0, 0);
        }

        public int skipped() {
            return missingSkipped + corruptedSkipped;
        }
    }
}

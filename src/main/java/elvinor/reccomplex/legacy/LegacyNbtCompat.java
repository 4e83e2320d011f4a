/*
 * Adapts legacy NBT handling to the current game APIs. It offers null-tolerant key and type
 * checks, string rendering of tags, and block entity loading plus item and entity saving through
 * the registry-aware value input and output types with problems discarded. UUIDs are written as
 * four-int arrays and read back from either that form or a UUID string.
 */
package elvinor.reccomplex.legacy;

import com.mojang.serialization.DataResult;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class LegacyNbtCompat {
    /**
     * Passing this as expectedType makes contains accept any numeric tag rather than one exact tag
     * id.
     */
    public static final int TAG_ANY_NUMERIC = 99;

    private LegacyNbtCompat() {
    }

    /**
     * Returns false for a null tag, null key or missing key; otherwise compares the stored tag's
     * id with expectedType.
     */
    public static boolean contains(CompoundTag tag, String key, int expectedType) {
        if (tag == null || key == null) {
            return false;
        }
        Tag value = tag.get(key);
        if (value == null) {
            return false;
        }
        if (expectedType == TAG_ANY_NUMERIC) {
            return value instanceof NumericTag;
        }
        return value.getId() == expectedType;
    }

    public static String stringValue(Tag tag) {
        // A null tag gives an empty string; a tag without a string value is rendered with
        // toString.
        return tag == null ? "" : tag.asString().orElse(tag.toString());
    }

    /**
     * A missing key gives type 0; the tag itself must not be null.
     */
    public static byte tagType(CompoundTag tag, String key) {
        Tag value = tag.get(key);
        return value == null ? 0 : value.getId();
    }

    public static void loadWithComponents(BlockEntity blockEntity, CompoundTag tag, HolderLookup.Provider registries) {
        // Problems met while reading are discarded, so malformed fields do not stop the load.
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    public static CompoundTag saveItemStack(ItemStack stack, HolderLookup.Provider registries) {
        DataResult<Tag> result = ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack);
        // Encoding errors become an IllegalStateException carrying the codec message; a
        // non-compound result becomes an empty CompoundTag.
        Tag saved = result.getOrThrow(message -> new IllegalStateException("Could not save item stack: " + message));
        return saved instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public static Optional<CompoundTag> saveEntity(Entity entity, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        // When save returns false, nothing is returned rather than a partial tag.
        if (!entity.save(output)) {
            return Optional.empty();
        }
        return Optional.of(output.buildResult());
    }

    public static void putUUID(CompoundTag tag, String key, UUID uuid) {
        tag.putIntArray(key, UUIDUtil.uuidToIntArray(uuid));
    }

    public static boolean hasUUID(CompoundTag tag, String key) {
        return getUUID(tag, key).isPresent();
    }

    public static Optional<UUID> getUUID(CompoundTag tag, String key) {
        Tag value = tag.get(key);
        if (value == null) {
            return Optional.empty();
        }
        return uuidFromTag(value);
    }

    /**
     * A four-element int array is decoded directly; any other tag, including int arrays of other
     * lengths, is tried as a UUID string, and a malformed string gives an empty result.
     */
    public static Optional<UUID> uuidFromTag(Tag tag) {
        try {
            if (tag instanceof IntArrayTag intArray) {
                int[] values = intArray.getAsIntArray();
                if (values.length == 4) {
                    return Optional.of(UUIDUtil.uuidFromIntArray(values));
                }
            }
            return tag.asString().map(UUID::fromString);
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}

// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /** The compound itself under NbtOps; other ops get the same tree converted. */
    public static final Codec<CompoundTag> CODEC = Codec.of(CompoundTag::encode, CompoundTag::decode, "CompoundTag");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, Objects.requireNonNull(value, "Invalid null NBT value"));
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    /** Copies the other compound's entries in; a compound under a key both hold is merged into. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag compound && tags.get(key) instanceof CompoundTag own) {
                own.merge(compound);
            } else {
                tags.put(key, value.copy());
            }
        });
        return this;
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    /**
     * Number's conversions cut fractions toward zero, so a float tag of -1.5 reads as -1 through
     * getIntOr here; the game's float and double tags floor instead, giving -2.
     */
    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? Optional.of(numeric.box()) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) {
        return number(key).map(Number::byteValue).orElse(fallback);
    }

    public short getShortOr(String key, short fallback) {
        return number(key).map(Number::shortValue).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return number(key).map(Number::intValue).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return number(key).map(Number::longValue).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return number(key).map(Number::doubleValue).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key).map(value -> value.byteValue() != 0).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag string ? string.value() : fallback;
    }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag array ? Optional.of(array.data) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag array ? Optional.of(array.data) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (builder.length() > 1) builder.append(',');
            String key = entry.getKey();
            builder.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return builder.append('}').toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T encode(DynamicOps<T> ops, CompoundTag tag) {
        return ops instanceof NbtOps ? (T) tag.copy() : convert(ops, tag);
    }

    private static <T> T convert(DynamicOps<T> ops, Tag tag) {
        if (tag instanceof CompoundTag compound) {
            Map<String, T> values = new LinkedHashMap<>();
            compound.tags.forEach((key, value) -> values.put(key, convert(ops, value)));
            return ops.createMap(values);
        }
        if (tag instanceof ListTag list) return ops.createList(list.stream().map(value -> convert(ops, value)));
        if (tag instanceof NumericTag number) return ops.createNumeric(number.box());
        if (tag instanceof IntArrayTag array) return ops.createList(Arrays.stream(array.getAsIntArray()).mapToObj(value -> ops.createNumeric(value)));
        // A byte array tag falls through to here and reaches other ops as a string, where the
        // game's conversion gives them a byte list.
        return ops.createString(tag.asString().orElse(tag.toString()));
    }

    private static <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
        Tag tag = ops instanceof NbtOps ? (Tag) input : unconvert(ops, input);
        return tag instanceof CompoundTag compound ? DataResult.success(compound.copy()) : DataResult.error(() -> "Not a compound: " + input);
    }

    private static <T> Tag unconvert(DynamicOps<T> ops, T input) {
        Optional<Map<String, T>> map = ops.getMapValues(input).result();
        if (map.isPresent()) {
            CompoundTag compound = new CompoundTag();
            map.get().forEach((key, value) -> compound.put(key, unconvert(ops, value)));
            return compound;
        }
        Optional<java.util.stream.Stream<T>> list = ops.getStream(input).result();
        if (list.isPresent()) {
            ListTag tags = new ListTag();
            list.get().forEach(value -> tags.add(unconvert(ops, value)));
            return tags;
        }
        Optional<Number> number = ops.getNumberValue(input).result();
        if (number.isPresent()) return NbtOps.INSTANCE.createNumeric(number.get());
        return StringTag.valueOf(ops.getStringValue(input).result().orElse(String.valueOf(input)));
    }
}

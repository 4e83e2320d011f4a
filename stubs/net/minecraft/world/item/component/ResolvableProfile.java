// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;

/** A player profile given by name and/or id, with properties when it is resolved; saved as {name, id, properties}. */
public final class ResolvableProfile
{
    public static final Codec<ResolvableProfile> CODEC = Codec.of(ResolvableProfile::encode, ResolvableProfile::decode, "ResolvableProfile");

    private final Optional<String> name;
    private final Optional<UUID> id;
    private final PropertyMap properties;

    private ResolvableProfile(Optional<String> name, Optional<UUID> id, PropertyMap properties)
    {
        this.name = name;
        this.id = id;
        this.properties = properties;
    }

    public static ResolvableProfile createUnresolved(String name)
    {
        return new ResolvableProfile(Optional.of(name), Optional.empty(), new PropertyMap());
    }

    public static ResolvableProfile createUnresolved(UUID id)
    {
        return new ResolvableProfile(Optional.empty(), Optional.of(id), new PropertyMap());
    }

    public static ResolvableProfile createResolved(GameProfile profile)
    {
        return new ResolvableProfile(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()), profile.getProperties());
    }

    public Optional<String> name()
    {
        return name;
    }

    public Optional<UUID> id()
    {
        return id;
    }

    public PropertyMap properties()
    {
        return properties;
    }

    public GameProfile partialProfile()
    {
        return new GameProfile(id.orElse(null), name.orElse(""), properties);
    }

    @SuppressWarnings("unchecked")
    private static <T> T encode(DynamicOps<T> ops, ResolvableProfile profile)
    {
        Map<String, T> map = new LinkedHashMap<>();
        profile.name.ifPresent(name -> map.put("name", ops.createString(name)));
        profile.id.ifPresent(id ->
        {
            int[] ints = UUIDUtil.uuidToIntArray(id);
            map.put("id", ops instanceof NbtOps ? (T) new IntArrayTag(ints) : ops.createList(Arrays.stream(ints).mapToObj(value -> ops.createNumeric(value))));
        });
        if (!profile.properties.isEmpty())
        {
            List<T> properties = new ArrayList<>();
            for (Property property : profile.properties.values())
            {
                Map<String, T> entry = new LinkedHashMap<>();
                entry.put("name", ops.createString(property.name()));
                entry.put("value", ops.createString(property.value()));
                if (property.hasSignature())
                {
                    entry.put("signature", ops.createString(property.signature()));
                }
                properties.add(ops.createMap(entry));
            }
            map.put("properties", ops.createList(properties.stream()));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<ResolvableProfile> decode(DynamicOps<T> ops, T input)
    {
        Optional<String> plainName = ops.getStringValue(input).result();
        if (plainName.isPresent())
        {
            // Any string is taken as a name here, but the game's codec accepts only a valid player
            // name of at most 16 characters.
            return DataResult.success(createUnresolved(plainName.get()));
        }
        return ops.getMapValues(input).map(map ->
        {
            Optional<String> name = Optional.ofNullable(map.get("name")).flatMap(value -> ops.getStringValue(value).result());
            Optional<UUID> id = Optional.ofNullable(map.get("id")).flatMap(value -> uuid(ops, value));
            PropertyMap properties = new PropertyMap();
            // Only the list form of properties is read. An entry that is not a map is skipped, and
            // a missing name or value becomes empty text. The game's codec also reads properties
            // written as a map of names to value lists, and it fails on malformed entries.
            Optional.ofNullable(map.get("properties")).flatMap(value -> ops.getStream(value).result()).ifPresent(stream -> stream.forEach(entry ->
                    ops.getMapValues(entry).result().ifPresent(values ->
                    {
                        String propertyName = text(ops, values.get("name"));
                        String signature = values.containsKey("signature") ? text(ops, values.get("signature")) : null;
                        properties.put(propertyName, new Property(propertyName, text(ops, values.get("value")), signature));
                    })));
            return new ResolvableProfile(name, id, properties);
        });
    }

    private static <T> String text(DynamicOps<T> ops, T value)
    {
        return value == null ? "" : ops.getStringValue(value).result().orElse("");
    }

    private static <T> Optional<UUID> uuid(DynamicOps<T> ops, T value)
    {
        if (value instanceof IntArrayTag array && array.getAsIntArray().length == 4)
        {
            return Optional.of(UUIDUtil.uuidFromIntArray(array.getAsIntArray()));
        }
        Optional<String> text = ops.getStringValue(value).result();
        if (text.isPresent())
        {
            try
            {
                return Optional.of(UUID.fromString(text.get()));
            }
            catch (IllegalArgumentException e)
            {
                return Optional.empty();
            }
        }
        return ops.getStream(value).result().map(stream -> stream.mapToInt(element -> ops.getNumberValue(element).result().map(Number::intValue).orElse(0)).toArray())
                .filter(ints -> ints.length == 4)
                .map(UUIDUtil::uuidFromIntArray);
    }

    @Override
    public boolean equals(Object other)
    {
        return this == other || other instanceof ResolvableProfile profile && name.equals(profile.name) && id.equals(profile.id) && properties.equals(profile.properties);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode() * 31 + id.hashCode();
    }

    @Override
    public String toString()
    {
        return "ResolvableProfile[name=" + name.orElse(null) + ", id=" + id.orElse(null) + ", properties=" + properties + "]";
    }
}

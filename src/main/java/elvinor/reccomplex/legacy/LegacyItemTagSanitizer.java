/*
 * Converts a legacy item tag by copying it and rewriting its AttributeModifiers list. A modifier
 * is kept only when its attribute name maps to a modern id and it carries a UUID. It is then
 * stored with the modern name and a single UUID field, and every other modifier is dropped and
 * recorded in the report. An empty result list is removed rather than stored.
 */
package elvinor.reccomplex.legacy;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class LegacyItemTagSanitizer {
    private LegacyItemTagSanitizer() {
    }

    static CompoundTag sanitize(CompoundTag legacyTag, LegacyConversionReport report) {
        // The conversion works on a copy, so the caller's tag is left unchanged.
        CompoundTag modern = legacyTag.copy();
        sanitizeAttributeModifiers(modern, report);
        return modern;
    }

    private static void sanitizeAttributeModifiers(CompoundTag itemTag, LegacyConversionReport report) {
        // A missing or non-list value is left as is.
        if (!LegacyNbtCompat.contains(itemTag, "AttributeModifiers", Tag.TAG_LIST)) return;

        ListTag legacyModifiers = itemTag.getListOrEmpty("AttributeModifiers");
        ListTag modernModifiers = new ListTag();

        for (int i = 0; i < legacyModifiers.size(); i++) {
            // A non-compound element reads as an empty compound, which has no attribute name and
            // so is stripped.
            CompoundTag legacyModifier = legacyModifiers.getCompoundOrEmpty(i);
            Optional<CompoundTag> modernModifier = sanitizeAttributeModifier(legacyModifier, report);
            modernModifier.ifPresent(modernModifiers::add);
        }

        // Removing the key avoids writing an empty modifier list.
        if (modernModifiers.isEmpty()) {
            itemTag.remove("AttributeModifiers");
        } else {
            itemTag.put("AttributeModifiers", modernModifiers);
        }
    }

    private static Optional<CompoundTag> sanitizeAttributeModifier(CompoundTag legacyModifier, LegacyConversionReport report) {
        // AttributeName is checked first, with Name as the fallback.
        String legacyAttribute = legacyModifier.getStringOr("AttributeName", "");
        if (legacyAttribute.isBlank()) {
            legacyAttribute = legacyModifier.getStringOr("Name", "");
        }
        Optional<String> modernAttribute = LegacyAttributeIdMapper.modernAttributeId(legacyAttribute);
        if (modernAttribute.isEmpty()) {
            report.recordUnresolvedNbt("item attribute", "unknown legacy item attribute '" + legacyAttribute + "'; stripping modifier");
            return Optional.empty();
        }

        Optional<UUID> uuid = modifierUuid(legacyModifier);
        if (uuid.isEmpty()) {
            report.recordUnresolvedNbt("item attribute", "legacy item attribute '" + legacyAttribute + "' has no UUID; stripping modifier");
            return Optional.empty();
        }

        // Copying keeps every other key of the modifier, such as its amount, in place.
        CompoundTag modernModifier = legacyModifier.copy();
        modernModifier.putString("AttributeName", modernAttribute.get());
        // Name is filled in when it is missing, is not a string or is blank.
        if (!LegacyNbtCompat.contains(modernModifier, "Name", Tag.TAG_STRING) || modernModifier.getStringOr("Name", "").isBlank()) {
            modernModifier.putString("Name", modernAttribute.get());
        }
        // The split UUIDMost/UUIDLeast pair is replaced by one UUID field, so the result holds a
        // single form.
        LegacyNbtCompat.putUUID(modernModifier, "UUID", uuid.get());
        modernModifier.remove("UUIDMost");
        modernModifier.remove("UUIDLeast");
        return Optional.of(modernModifier);
    }

    private static Optional<UUID> modifierUuid(CompoundTag modifier) {
        // A UUID stored as a single field takes priority over the split pair.
        if (LegacyNbtCompat.hasUUID(modifier, "UUID")) {
            return LegacyNbtCompat.getUUID(modifier, "UUID");
        }
        if (LegacyNbtCompat.contains(modifier, "UUIDMost", Tag.TAG_ANY_NUMERIC) && LegacyNbtCompat.contains(modifier, "UUIDLeast", Tag.TAG_ANY_NUMERIC)) {
            // The two numbers become the high and low 64 bits of the UUID.
            return Optional.of(new UUID(modifier.getLongOr("UUIDMost", 0L), modifier.getLongOr("UUIDLeast", 0L)));
        }
        return Optional.empty();
    }
}

/*
 * Turns a legacy entity name into a registered modern EntityType, reporting and skipping names
 * that do not resolve. resolve first rewrites the name through normalizeEntityId, which maps old
 * names through a fixed table or adds the default namespace. It then checks the result against the
 * built-in entity registry.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class DirectLegacyEntityResolver implements LegacyEntityResolver {
    /**
     * Keys are lowercase names without a namespace, because normalizeEntityId consults this table
     * only after lowercasing and only for ids that lack a colon. Both the old joined spellings and
     * the underscored spellings are listed, so either form maps.
     */
    private static final Map<String, String> LEGACY_ENTITY_IDS = Map.ofEntries(
            Map.entry("armorstand", "minecraft:armor_stand"),
            Map.entry("armor_stand", "minecraft:armor_stand"),
            Map.entry("bat", "minecraft:bat"),
            Map.entry("blaze", "minecraft:blaze"),
            Map.entry("cavespider", "minecraft:cave_spider"),
            Map.entry("cave_spider", "minecraft:cave_spider"),
            Map.entry("cow", "minecraft:cow"),
            Map.entry("creeper", "minecraft:creeper"),
            Map.entry("enderman", "minecraft:enderman"),
            Map.entry("item", "minecraft:item"),
            Map.entry("itemframe", "minecraft:item_frame"),
            Map.entry("item_frame", "minecraft:item_frame"),
            Map.entry("painting", "minecraft:painting"),
            Map.entry("pigzombie", "minecraft:zombified_piglin"),
            Map.entry("skeleton", "minecraft:skeleton"),
            Map.entry("sheep", "minecraft:sheep"),
            Map.entry("slime", "minecraft:slime"),
            Map.entry("spider", "minecraft:spider"),
            Map.entry("squid", "minecraft:squid"),
            Map.entry("witch", "minecraft:witch"),
            Map.entry("wither_skeleton", "minecraft:wither_skeleton"),
            Map.entry("zombie", "minecraft:zombie")
    );

    /**
     * On failure the report receives the original, unnormalized name, so it shows the id as it
     * appeared in the legacy data.
     */
    @Override
    public Optional<EntityType<?>> resolve(String legacyEntityId, Optional<CompoundTag> legacyTag, LegacyConversionReport report) {
        String modernId = normalizeEntityId(legacyEntityId);
        Identifier location = Identifier.tryParse(modernId);
        // tryParse yields null for malformed ids, and the registry check rejects well-formed ids
        // that have no registered type, so both cases share one report path.
        if (location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
            report.recordMissingEntity(legacyEntityId, "missing or invalid modern entity id; skipping entity");
            return Optional.empty();
        }

        return Optional.of(BuiltInRegistries.ENTITY_TYPE.getValue(location));
    }

    public static String normalizeEntityId(String id) {
        String normalized = id == null ? "" : id.trim();
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Example: " PigZombie " becomes "pigzombie" and maps to "minecraft:zombified_piglin".
        // "ghast" is absent from the table and becomes "minecraft:ghast". "mymod:Golem" already
        // has a namespace and is only lowercased. A null id becomes "minecraft:", which resolve
        // then checks like any other id.
        if (!lower.contains(":")) {
            return LEGACY_ENTITY_IDS.getOrDefault(lower, "minecraft:" + lower);
        }
        return lower;
    }
}

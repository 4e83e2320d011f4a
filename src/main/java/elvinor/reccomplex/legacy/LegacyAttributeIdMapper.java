/*
 * Maps legacy attribute names to registered modern attribute ids, returning empty when nothing
 * registered matches. modernAttributeId tries a fixed table of old names first, then the name as
 * given, then the name with the default namespace. Every candidate passes through
 * registeredAttributeId before it is returned.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

final class LegacyAttributeIdMapper {
    /**
     * Keys are lowercase because the lookup lowercases the trimmed name. Values are still checked
     * against the registry.
     */
    private static final Map<String, String> LEGACY_ATTRIBUTE_IDS = Map.ofEntries(
            Map.entry("generic.maxhealth", "minecraft:max_health"),
            Map.entry("generic.followrange", "minecraft:follow_range"),
            Map.entry("generic.knockbackresistance", "minecraft:knockback_resistance"),
            Map.entry("generic.movementspeed", "minecraft:movement_speed"),
            Map.entry("generic.flyingspeed", "minecraft:flying_speed"),
            Map.entry("generic.attackdamage", "minecraft:attack_damage"),
            Map.entry("generic.attackspeed", "minecraft:attack_speed"),
            Map.entry("generic.attackknockback", "minecraft:attack_knockback"),
            Map.entry("generic.armor", "minecraft:armor"),
            Map.entry("generic.armortoughness", "minecraft:armor_toughness"),
            Map.entry("generic.luck", "minecraft:luck"),
            Map.entry("horse.jumpstrength", "minecraft:jump_strength"),
            Map.entry("zombie.spawnreinforcements", "minecraft:spawn_reinforcements")
    );

    private LegacyAttributeIdMapper() {
    }

    /**
     * Example: "generic.maxHealth" lowercases to a table key and returns "minecraft:max_health" if
     * that is registered. "minecraft:armor" misses the table and is found directly. A null or
     * blank name returns empty without any registry lookup.
     */
    static Optional<String> modernAttributeId(String legacyName) {
        String trimmed = legacyName == null ? "" : legacyName.trim();
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }
        String mapped = LEGACY_ATTRIBUTE_IDS.get(trimmed.toLowerCase(Locale.ROOT));
        // A table hit ends the search even if the mapped id is unregistered, so a legacy name is
        // never retried by the later steps.
        if (mapped != null) {
            return registeredAttributeId(mapped);
        }
        Optional<String> registered = registeredAttributeId(trimmed);
        if (registered.isPresent()) {
            return registered;
        }
        // Ids containing a colon already name a namespace, so no prefixed retry is made for them.
        if (!trimmed.contains(":")) {
            return registeredAttributeId("minecraft:" + trimmed);
        }
        return Optional.empty();
    }

    private static Optional<String> registeredAttributeId(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location != null && BuiltInRegistries.ATTRIBUTE.containsKey(location)) {
            // Returns the parsed identifier's string form rather than the input, so callers
            // receive "namespace:path" text.
            return Optional.of(location.toString());
        }
        return Optional.empty();
    }
}

/*
 * Converts a legacy item id, damage value and optional tag into a modern ItemStack. resolve
 * normalizes the id, then lets metadataSpecificItemId pick a variant for ids whose damage value
 * selected a subtype; otherwise it applies the RENAMED_ITEMS table. The result must exist in the
 * built-in item registry. The legacy tag is sanitized into custom data on the stack, and damage is
 * applied as durability only for damageable items. Ids that cannot be resolved are reported and
 * produce no stack.
 */
package elvinor.reccomplex.legacy;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DirectLegacyItemResolver implements LegacyItemResolver {
    /**
     * Keys are full, lowercased ids with a namespace, matching normalizeId output. The table is
     * consulted only when metadataSpecificItemId returns empty, and ids absent from both pass
     * through unchanged.
     */
    private static final Map<String, String> RENAMED_ITEMS = Map.ofEntries(
            Map.entry("minecraft:bed", "minecraft:red_bed"),
            Map.entry("minecraft:boat", "minecraft:oak_boat"),
            Map.entry("minecraft:brick_block", "minecraft:bricks"),
            Map.entry("minecraft:deadbush", "minecraft:dead_bush"),
            Map.entry("minecraft:dye", "minecraft:white_dye"),
            Map.entry("minecraft:fence", "minecraft:oak_fence"),
            Map.entry("minecraft:lit_pumpkin", "minecraft:jack_o_lantern"),
            Map.entry("minecraft:melon_block", "minecraft:melon"),
            Map.entry("minecraft:golden_rail", "minecraft:powered_rail"),
            Map.entry("minecraft:reeds", "minecraft:sugar_cane"),
            Map.entry("minecraft:sign", "minecraft:oak_sign"),
            Map.entry("minecraft:waterlily", "minecraft:lily_pad"),
            Map.entry("minecraft:web", "minecraft:cobweb"),
            Map.entry("minecraft:wooden_button", "minecraft:oak_button"),
            Map.entry("minecraft:wooden_door", "minecraft:oak_door"),
            Map.entry("minecraft:wooden_pressure_plate", "minecraft:oak_pressure_plate")
    );

    @Override
    public Optional<ItemStack> resolve(String legacyItemId, int damage, Optional<CompoundTag> legacyTag, LegacyConversionReport report) {
        String normalized = normalizeId(legacyItemId);
        // Example: "minecraft:coal" with damage 1 becomes "minecraft:charcoal". With damage 0 the
        // switch returns empty, RENAMED_ITEMS has no entry, and the id stays "minecraft:coal".
        // "reeds" with any damage becomes "minecraft:sugar_cane".
        String modernId = metadataSpecificItemId(normalized, damage)
                .orElseGet(() -> RENAMED_ITEMS.getOrDefault(normalized, normalized));
        Identifier location = Identifier.tryParse(modernId);
        if (location == null || !BuiltInRegistries.ITEM.containsKey(location)) {
            // The report receives the id as given, before normalization.
            report.recordMissingItem(legacyItemId, "missing or invalid modern item id; skipping item");
            return Optional.empty();
        }

        Item item = BuiltInRegistries.ITEM.getValue(location);

        ItemStack stack = new ItemStack(item);
        // The whole sanitized legacy tag is stored under the custom data component rather than
        // being translated into other components, so it travels with the stack as opaque data.
        legacyTag.ifPresent(tag -> stack.set(
                DataComponents.CUSTOM_DATA,
                CustomData.of(LegacyItemTagSanitizer.sanitize(tag, report))
        ));
        // For items like wool or logs, the damage value already chose the variant above. Those
        // items are not damageable, so this check keeps the value from also being written as
        // durability. Zero and negative values leave the fresh stack undamaged.
        if (damage > 0 && stack.isDamageableItem()) {
            stack.setDamageValue(damage);
        }
        return Optional.of(stack);
    }

    /**
     * The prefix is added before lowercasing, so " Stone " and "MINECRAFT:STONE" both become
     * "minecraft:stone". A null or blank id becomes "minecraft:", which the registry check in
     * resolve then handles.
     */
    private static String normalizeId(String id) {
        String normalized = id == null ? "" : id.trim();
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns empty when the id has no variant rule here, or, for coal and golden_apple, when
     * damage is not exactly 1. Every other id with a rule always yields a concrete id, whatever
     * the damage.
     */
    private static Optional<String> metadataSpecificItemId(String normalized, int damage) {
        return switch (normalized) {
            case "minecraft:coal" -> damage == 1 ? Optional.of("minecraft:charcoal") : Optional.empty();
            // Masking keeps only the low bits, so higher bits are ignored. For example, damage 9
            // gives 9 & 7 = 1 and so lilac, while 6 and 7 fall to the default sunflower.
            case "minecraft:double_plant" -> Optional.of(switch (damage & 7) {
                case 0 -> "minecraft:sunflower";
                case 1 -> "minecraft:lilac";
                case 2 -> "minecraft:tall_grass";
                case 3 -> "minecraft:large_fern";
                case 4 -> "minecraft:rose_bush";
                case 5 -> "minecraft:peony";
                default -> "minecraft:sunflower";
            });
            case "minecraft:dye" -> Optional.of(switch (damage & 15) {
                case 0 -> "minecraft:black_dye";
                case 1 -> "minecraft:red_dye";
                case 2 -> "minecraft:green_dye";
                case 3 -> "minecraft:brown_dye";
                case 4 -> "minecraft:blue_dye";
                case 5 -> "minecraft:purple_dye";
                case 6 -> "minecraft:cyan_dye";
                case 7 -> "minecraft:light_gray_dye";
                case 8 -> "minecraft:gray_dye";
                case 9 -> "minecraft:pink_dye";
                case 10 -> "minecraft:lime_dye";
                case 11 -> "minecraft:yellow_dye";
                case 12 -> "minecraft:light_blue_dye";
                case 13 -> "minecraft:magenta_dye";
                case 14 -> "minecraft:orange_dye";
                default -> "minecraft:white_dye";
            });
            case "minecraft:fish" -> Optional.of(switch (damage & 3) {
                case 1 -> "minecraft:salmon";
                case 2 -> "minecraft:tropical_fish";
                case 3 -> "minecraft:pufferfish";
                default -> "minecraft:cod";
            });
            case "minecraft:golden_apple" -> damage == 1 ? Optional.of("minecraft:enchanted_golden_apple") : Optional.empty();
            case "minecraft:log" -> Optional.of(switch (damage & 3) {
                case 1 -> "minecraft:spruce_log";
                case 2 -> "minecraft:birch_log";
                case 3 -> "minecraft:jungle_log";
                default -> "minecraft:oak_log";
            });
            case "minecraft:log2" -> Optional.of((damage & 1) == 1 ? "minecraft:dark_oak_log" : "minecraft:acacia_log");
            case "minecraft:planks" -> Optional.of(switch (damage & 7) {
                case 1 -> "minecraft:spruce_planks";
                case 2 -> "minecraft:birch_planks";
                case 3 -> "minecraft:jungle_planks";
                case 4 -> "minecraft:acacia_planks";
                case 5 -> "minecraft:dark_oak_planks";
                default -> "minecraft:oak_planks";
            });
            // Unlike the masked cases, flowers and skulls switch on the raw damage. Any value
            // outside the listed cases, including negatives or values with high bits set, yields
            // the default poppy or skeleton skull.
            case "minecraft:red_flower" -> Optional.of(switch (damage) {
                case 1 -> "minecraft:blue_orchid";
                case 2 -> "minecraft:allium";
                case 3 -> "minecraft:azure_bluet";
                case 4 -> "minecraft:red_tulip";
                case 5 -> "minecraft:orange_tulip";
                case 6 -> "minecraft:white_tulip";
                case 7 -> "minecraft:pink_tulip";
                case 8 -> "minecraft:oxeye_daisy";
                default -> "minecraft:poppy";
            });
            case "minecraft:sapling" -> Optional.of(switch (damage & 7) {
                case 1 -> "minecraft:spruce_sapling";
                case 2 -> "minecraft:birch_sapling";
                case 3 -> "minecraft:jungle_sapling";
                case 4 -> "minecraft:acacia_sapling";
                case 5 -> "minecraft:dark_oak_sapling";
                default -> "minecraft:oak_sapling";
            });
            case "minecraft:skull" -> Optional.of(switch (damage) {
                case 1 -> "minecraft:wither_skeleton_skull";
                case 2 -> "minecraft:zombie_head";
                case 3 -> "minecraft:player_head";
                case 4 -> "minecraft:creeper_head";
                case 5 -> "minecraft:dragon_head";
                default -> "minecraft:skeleton_skull";
            });
            case "minecraft:wool" -> Optional.of(switch (damage & 15) {
                case 1 -> "minecraft:orange_wool";
                case 2 -> "minecraft:magenta_wool";
                case 3 -> "minecraft:light_blue_wool";
                case 4 -> "minecraft:yellow_wool";
                case 5 -> "minecraft:lime_wool";
                case 6 -> "minecraft:pink_wool";
                case 7 -> "minecraft:gray_wool";
                case 8 -> "minecraft:light_gray_wool";
                case 9 -> "minecraft:cyan_wool";
                case 10 -> "minecraft:purple_wool";
                case 11 -> "minecraft:blue_wool";
                case 12 -> "minecraft:brown_wool";
                case 13 -> "minecraft:green_wool";
                case 14 -> "minecraft:red_wool";
                case 15 -> "minecraft:black_wool";
                default -> "minecraft:white_wool";
            });
            case "minecraft:yellow_flower" -> Optional.of("minecraft:dandelion");
            // Any id not named above falls back to the RENAMED_ITEMS lookup in resolve.
            default -> Optional.empty();
        };
    }
}

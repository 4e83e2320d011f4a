// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla attributes, registered under their ids. */
public final class Attributes
{
    public static final Holder<Attribute> ARMOR = register("armor", 0.0D);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0.0D);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0D);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0.0D);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0D);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1.0D);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", 4.5D);
    public static final Holder<Attribute> BURNING_TIME = register("burning_time", 1.0D);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3.0D);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("explosion_knockback_resistance", 0.0D);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", 1.0D);
    public static final Holder<Attribute> FLYING_SPEED = register("flying_speed", 0.4D);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32.0D);
    public static final Holder<Attribute> GRAVITY = register("gravity", 0.08D);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42D);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0.0D);
    public static final Holder<Attribute> LUCK = register("luck", 0.0D);
    public static final Holder<Attribute> MAX_ABSORPTION = register("max_absorption", 0.0D);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0D);
    public static final Holder<Attribute> MINING_EFFICIENCY = register("mining_efficiency", 0.0D);
    public static final Holder<Attribute> MOVEMENT_EFFICIENCY = register("movement_efficiency", 0.0D);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7D);
    public static final Holder<Attribute> OXYGEN_BONUS = register("oxygen_bonus", 0.0D);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3.0D);
    public static final Holder<Attribute> SCALE = register("scale", 1.0D);
    public static final Holder<Attribute> SNEAKING_SPEED = register("sneaking_speed", 0.3D);
    public static final Holder<Attribute> SPAWN_REINFORCEMENTS = register("spawn_reinforcements", 0.0D);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6D);
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = register("submerged_mining_speed", 0.2D);
    public static final Holder<Attribute> SWEEPING_DAMAGE_RATIO = register("sweeping_damage_ratio", 0.0D);
    public static final Holder<Attribute> TEMPT_RANGE = register("tempt_range", 10.0D);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0.0D);

    private Attributes()
    {
    }

    private static Holder<Attribute> register(String name, double defaultValue)
    {
        // These are plain attributes with no bounds, so no value is clamped, unlike Minecraft's
        // ranged attributes, which limit each value to a minimum and maximum.
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.register(Identifier.withDefaultNamespace(name), new Attribute("attribute.name." + name, defaultValue));
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
    }
}

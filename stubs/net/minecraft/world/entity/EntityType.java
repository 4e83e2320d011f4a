// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A kind of entity, registered under its vanilla id. The stand-in has no entity behaviour: a vanilla entity keeps
 * the data it was loaded with (besides position, rotation and UUID) and writes it back when saved.
 */
public final class EntityType<T extends Entity>
{
    public static final EntityType<Entity> ALLAY = register("allay", DataEntity::new, 0.35F, 0.6F);
    public static final EntityType<Entity> ARMADILLO = register("armadillo", DataEntity::new, 0.7F, 0.65F);
    public static final EntityType<Entity> ARMOR_STAND = register("armor_stand", DataEntity::new, 0.5F, 1.975F);
    public static final EntityType<Entity> ARROW = register("arrow", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> AXOLOTL = register("axolotl", DataEntity::new, 0.75F, 0.42F);
    public static final EntityType<Entity> BAT = register("bat", DataEntity::new, 0.5F, 0.9F);
    public static final EntityType<Entity> BEE = register("bee", DataEntity::new, 0.7F, 0.6F);
    public static final EntityType<Entity> BLAZE = register("blaze", DataEntity::new, 0.6F, 1.8F);
    public static final EntityType<Entity> BLOCK_DISPLAY = register("block_display", DataEntity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> BOGGED = register("bogged", DataEntity::new, 0.6F, 1.99F);
    public static final EntityType<Entity> BREEZE = register("breeze", DataEntity::new, 0.6F, 1.77F);
    public static final EntityType<Entity> CAMEL = register("camel", DataEntity::new, 1.7F, 2.375F);
    public static final EntityType<Entity> CAT = register("cat", DataEntity::new, 0.6F, 0.7F);
    public static final EntityType<Entity> CAVE_SPIDER = register("cave_spider", DataEntity::new, 0.7F, 0.5F);
    public static final EntityType<Entity> CHEST_MINECART = register("chest_minecart", DataEntity::new, 0.98F, 0.7F);
    public static final EntityType<Entity> CHICKEN = register("chicken", DataEntity::new, 0.4F, 0.7F);
    public static final EntityType<Entity> COD = register("cod", DataEntity::new, 0.5F, 0.3F);
    public static final EntityType<Entity> COW = register("cow", DataEntity::new, 0.9F, 1.4F);
    public static final EntityType<Entity> CREEPER = register("creeper", DataEntity::new, 0.6F, 1.7F);
    public static final EntityType<Entity> DOLPHIN = register("dolphin", DataEntity::new, 0.9F, 0.6F);
    public static final EntityType<Entity> DONKEY = register("donkey", DataEntity::new, 1.3964844F, 1.5F);
    public static final EntityType<Entity> DROWNED = register("drowned", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> ELDER_GUARDIAN = register("elder_guardian", DataEntity::new, 1.9975F, 1.9975F);
    public static final EntityType<Entity> END_CRYSTAL = register("end_crystal", DataEntity::new, 2.0F, 2.0F);
    public static final EntityType<Entity> ENDER_DRAGON = register("ender_dragon", DataEntity::new, 16.0F, 8.0F);
    public static final EntityType<Entity> ENDERMAN = register("enderman", DataEntity::new, 0.6F, 2.9F);
    public static final EntityType<Entity> ENDERMITE = register("endermite", DataEntity::new, 0.4F, 0.3F);
    public static final EntityType<Entity> EVOKER = register("evoker", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> EXPERIENCE_ORB = register("experience_orb", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> FALLING_BLOCK = register("falling_block", DataEntity::new, 0.98F, 0.98F);
    public static final EntityType<Entity> FOX = register("fox", DataEntity::new, 0.6F, 0.7F);
    public static final EntityType<Entity> FROG = register("frog", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> GHAST = register("ghast", DataEntity::new, 4.0F, 4.0F);
    public static final EntityType<Entity> GIANT = register("giant", DataEntity::new, 3.6F, 12.0F);
    public static final EntityType<Entity> GLOW_ITEM_FRAME = register("glow_item_frame", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> GLOW_SQUID = register("glow_squid", DataEntity::new, 0.8F, 0.8F);
    public static final EntityType<Entity> GOAT = register("goat", DataEntity::new, 0.9F, 1.3F);
    public static final EntityType<Entity> GUARDIAN = register("guardian", DataEntity::new, 0.85F, 0.85F);
    public static final EntityType<Entity> HOGLIN = register("hoglin", DataEntity::new, 1.3964844F, 1.4F);
    public static final EntityType<Entity> HORSE = register("horse", DataEntity::new, 1.3964844F, 1.6F);
    public static final EntityType<Entity> HUSK = register("husk", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> ILLUSIONER = register("illusioner", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> INTERACTION = register("interaction", DataEntity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> IRON_GOLEM = register("iron_golem", DataEntity::new, 1.4F, 2.7F);
    public static final EntityType<Entity> ITEM = register("item", DataEntity::new, 0.25F, 0.25F);
    public static final EntityType<Entity> ITEM_DISPLAY = register("item_display", DataEntity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> ITEM_FRAME = register("item_frame", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> LEASH_KNOT = register("leash_knot", DataEntity::new, 0.375F, 0.5F);
    public static final EntityType<Entity> LLAMA = register("llama", DataEntity::new, 0.9F, 1.87F);
    public static final EntityType<Entity> MAGMA_CUBE = register("magma_cube", DataEntity::new, 0.52F, 0.52F);
    public static final EntityType<Entity> MARKER = register("marker", DataEntity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> MINECART = register("minecart", DataEntity::new, 0.98F, 0.7F);
    public static final EntityType<Entity> MOOSHROOM = register("mooshroom", DataEntity::new, 0.9F, 1.4F);
    public static final EntityType<Entity> MULE = register("mule", DataEntity::new, 1.3964844F, 1.6F);
    public static final EntityType<Entity> OCELOT = register("ocelot", DataEntity::new, 0.6F, 0.7F);
    public static final EntityType<Entity> PAINTING = register("painting", DataEntity::new, 0.5F, 0.5F);
    public static final EntityType<Entity> PANDA = register("panda", DataEntity::new, 1.3F, 1.25F);
    public static final EntityType<Entity> PARROT = register("parrot", DataEntity::new, 0.5F, 0.9F);
    public static final EntityType<Entity> PHANTOM = register("phantom", DataEntity::new, 0.9F, 0.5F);
    public static final EntityType<Entity> PIG = register("pig", DataEntity::new, 0.9F, 0.9F);
    public static final EntityType<Entity> PIGLIN = register("piglin", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> PIGLIN_BRUTE = register("piglin_brute", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> PILLAGER = register("pillager", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> POLAR_BEAR = register("polar_bear", DataEntity::new, 1.4F, 1.4F);
    public static final EntityType<Entity> PUFFERFISH = register("pufferfish", DataEntity::new, 0.7F, 0.7F);
    public static final EntityType<Entity> RABBIT = register("rabbit", DataEntity::new, 0.4F, 0.5F);
    public static final EntityType<Entity> RAVAGER = register("ravager", DataEntity::new, 1.95F, 2.2F);
    public static final EntityType<Entity> SALMON = register("salmon", DataEntity::new, 0.7F, 0.4F);
    public static final EntityType<Entity> SHEEP = register("sheep", DataEntity::new, 0.9F, 1.3F);
    public static final EntityType<Entity> SHULKER = register("shulker", DataEntity::new, 1.0F, 1.0F);
    public static final EntityType<Entity> SILVERFISH = register("silverfish", DataEntity::new, 0.4F, 0.3F);
    public static final EntityType<Entity> SKELETON = register("skeleton", DataEntity::new, 0.6F, 1.99F);
    public static final EntityType<Entity> SKELETON_HORSE = register("skeleton_horse", DataEntity::new, 1.3964844F, 1.6F);
    public static final EntityType<Entity> SLIME = register("slime", DataEntity::new, 0.52F, 0.52F);
    public static final EntityType<Entity> SNIFFER = register("sniffer", DataEntity::new, 1.9F, 1.75F);
    public static final EntityType<Entity> SNOW_GOLEM = register("snow_golem", DataEntity::new, 0.7F, 1.9F);
    public static final EntityType<Entity> SPIDER = register("spider", DataEntity::new, 1.4F, 0.9F);
    public static final EntityType<Entity> SQUID = register("squid", DataEntity::new, 0.8F, 0.8F);
    public static final EntityType<Entity> STRAY = register("stray", DataEntity::new, 0.6F, 1.99F);
    public static final EntityType<Entity> STRIDER = register("strider", DataEntity::new, 0.9F, 1.7F);
    public static final EntityType<Entity> TEXT_DISPLAY = register("text_display", DataEntity::new, 0.0F, 0.0F);
    public static final EntityType<Entity> TNT = register("tnt", DataEntity::new, 0.98F, 0.98F);
    public static final EntityType<Entity> TRADER_LLAMA = register("trader_llama", DataEntity::new, 0.9F, 1.87F);
    public static final EntityType<Entity> TROPICAL_FISH = register("tropical_fish", DataEntity::new, 0.5F, 0.4F);
    public static final EntityType<Entity> TURTLE = register("turtle", DataEntity::new, 1.2F, 0.4F);
    public static final EntityType<Entity> VEX = register("vex", DataEntity::new, 0.4F, 0.8F);
    public static final EntityType<Entity> VILLAGER = register("villager", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> VINDICATOR = register("vindicator", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> WANDERING_TRADER = register("wandering_trader", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> WARDEN = register("warden", DataEntity::new, 0.9F, 2.9F);
    public static final EntityType<Entity> WITCH = register("witch", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> WITHER = register("wither", DataEntity::new, 0.9F, 3.5F);
    public static final EntityType<Entity> WITHER_SKELETON = register("wither_skeleton", DataEntity::new, 0.7F, 2.4F);
    public static final EntityType<Entity> WOLF = register("wolf", DataEntity::new, 0.6F, 0.85F);
    public static final EntityType<Entity> ZOGLIN = register("zoglin", DataEntity::new, 1.3964844F, 1.4F);
    public static final EntityType<Entity> ZOMBIE = register("zombie", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> ZOMBIE_HORSE = register("zombie_horse", DataEntity::new, 1.3964844F, 1.6F);
    public static final EntityType<Entity> ZOMBIE_VILLAGER = register("zombie_villager", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Entity> ZOMBIFIED_PIGLIN = register("zombified_piglin", DataEntity::new, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;

    private EntityType(EntityFactory<T> factory, float width, float height)
    {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height)
    {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(id), new EntityType<>(factory, width, height));
    }

    public float getWidth()
    {
        return width;
    }

    public float getHeight()
    {
        return height;
    }

    /** Players are not saved with the world's entities. */
    public boolean canSerialize()
    {
        return factory != null;
    }

    public T create(Level level, EntitySpawnReason reason)
    {
        return factory == null ? null : factory.create(this, level);
    }

    /** The entity a saved tag describes, loaded from it; empty for a missing or unknown id. */
    public static Optional<Entity> create(CompoundTag tag, Level level, EntitySpawnReason reason)
    {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id))
        {
            return Optional.empty();
        }
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(id).create(level, reason);
        if (entity == null)
        {
            return Optional.empty();
        }
        // An exception thrown while loading propagates out of this method, while Minecraft catches
        // it, logs it and gives no entity.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level == null ? net.minecraft.core.RegistryAccess.EMPTY : level.registryAccess(), tag));
        if (entity instanceof DataEntity data)
        {
            data.keep(tag);
        }
        return Optional.of(entity);
    }

    /** Loads the entity and its passengers, passing each through the function; null when the entity cannot be made. */
    public static Entity loadEntityRecursive(CompoundTag tag, Level level, EntitySpawnReason reason, Function<Entity, Entity> onLoaded)
    {
        return create(tag, level, reason).map(onLoaded).map(entity ->
        {
            ListTag passengers = tag.getListOrEmpty("Passengers");
            for (int i = 0; i < passengers.size(); i++)
            {
                // Each passenger is loaded and passed through the function, but the result is
                // dropped and the passenger rides nothing; Minecraft makes each loaded passenger
                // ride this entity.
                loadEntityRecursive(passengers.getCompoundOrEmpty(i), level, reason, onLoaded);
            }
            return entity;
        }).orElse(null);
    }

    @Override
    public String toString()
    {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity>
    {
        T create(EntityType<T> type, Level level);
    }

    /** A vanilla entity of the stand-in: its type, place and the rest of its saved data. */
    private static final class DataEntity extends Entity
    {
        private CompoundTag data = new CompoundTag();

        private DataEntity(EntityType<Entity> type, Level level)
        {
            super(type, level);
        }

        private void keep(CompoundTag tag)
        {
            data = tag.copy();
            for (String key : new String[] {"id", "Pos", "Rotation", "UUID", "Passengers"})
            {
                data.remove(key);
            }
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output)
        {
            // The kept data is written only when the output is a TagValueOutput, so any other
            // output gets just the id, position, rotation and UUID; a Minecraft entity writes its
            // full data to any output.
            if (output instanceof TagValueOutput tagOutput)
            {
                data.keySet().forEach(key -> tagOutput.buildResult().put(key, data.get(key).copy()));
            }
        }
    }
}

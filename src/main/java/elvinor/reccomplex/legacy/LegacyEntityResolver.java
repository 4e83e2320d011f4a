package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

/**
 * Maps a legacy entity id to a modern entity type. An empty result means the entity is skipped;
 * the resolver records why in the report.
 */
public interface LegacyEntityResolver {
    Optional<EntityType<?>> resolve(String legacyEntityId, Optional<CompoundTag> legacyTag, LegacyConversionReport report);
}

package elvinor.reccomplex.legacy;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Turns a legacy item id, damage value and tag into a modern stack. An empty result means the item
 * is skipped; the resolver records why in the report.
 */
public interface LegacyItemResolver {
    Optional<ItemStack> resolve(String legacyItemId, int damage, Optional<CompoundTag> legacyTag, LegacyConversionReport report);
}

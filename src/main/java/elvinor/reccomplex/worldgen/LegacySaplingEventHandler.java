/*
 * On server levels with legacy saplings enabled, lets LegacySaplingGenerator replace a sapling's
 * growth when the configured chance roll passes, and cancels the normal growth if it grew
 * something.
 */
package elvinor.reccomplex.worldgen;

import elvinor.reccomplex.RCConfig;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;

public final class LegacySaplingEventHandler {
    private LegacySaplingEventHandler() {
    }

    public static void onSaplingGrow(BlockGrowFeatureEvent event) {
        // && binds tighter than ||, so a chance of 1.0 or more skips the random roll.
        if (!RCConfig.legacySaplingsEnabled()
                || !(event.getLevel() instanceof ServerLevel level)
                || event.isCanceled()
                || RCConfig.legacySaplingTriggerChance() <= 0.0D
                || RCConfig.legacySaplingTriggerChance() < 1.0D
                && event.getRandom().nextDouble() >= RCConfig.legacySaplingTriggerChance()) {
            return;
        }
        if (LegacySaplingGenerator.maybeGrow(level, event.getPos(), event.getRandom())) {
            event.setCanceled(true);
        }
    }
}

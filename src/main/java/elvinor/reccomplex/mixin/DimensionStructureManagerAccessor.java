/*
 * Exposes StructureManager's private level field through the RCDimensionLevelSource interface, so
 * code can read the level from any StructureManager by casting it.
 */
package elvinor.reccomplex.mixin;

import elvinor.reccomplex.worldgen.RCDimensionLevelSource;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureManager.class)
public interface DimensionStructureManagerAccessor extends RCDimensionLevelSource {
    @Override
    @Accessor("level")
    LevelAccessor reccomplex$level();
}

/*
 * Clears cached structure-start checks for this mod's natural structures when the dimension
 * policy's prediction revision changes. Before each checkStart on StructureCheck, the hook looks
 * at the structure being checked. If it is an RCNaturalStructure and the revision reports a
 * change, every RCNaturalStructure entry is dropped from the per-structure chunk cache so that
 * their starts are checked again; entries for other structures stay.
 */
package elvinor.reccomplex.mixin;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;

import elvinor.reccomplex.worldgen.RCDimensionPolicy;
import elvinor.reccomplex.worldgen.RCNaturalStructure;

import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheck;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureCheck.class)
public abstract class DimensionPredictionMixin {
    @Shadow(remap = false, aliases = "f_197248_") @Final
    private Map<Structure, Long2BooleanMap> featureChecks;
    /**
     * Each StructureCheck instance holds its own revision tracker; none is shared between
     * instances.
     */
    @Unique private final RCDimensionPolicy.PredictionRevision reccomplex$revision = new RCDimensionPolicy.PredictionRevision();

    @Inject(remap = false, method = {"checkStart", "m_226729_"}, at = @At("HEAD"))
    private void reccomplex$refresh(ChunkPos chunkPos, Structure structure, boolean useDefaultSalt, CallbackInfoReturnable<StructureCheckResult> callback) {
        // Because of short-circuiting, the revision is only queried when an RCNaturalStructure is
        // being checked.
        if (structure instanceof RCNaturalStructure && reccomplex$revision.changed())
            featureChecks.keySet().removeIf(candidate -> candidate instanceof RCNaturalStructure);
    }
}

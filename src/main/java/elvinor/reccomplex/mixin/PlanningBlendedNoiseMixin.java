/*
 * Memoises BlendedNoise results through RCPlanningNoiseCache. At the head of compute, a cached
 * value for this noise and context is returned at once and the computation is skipped. When
 * compute returns normally, the computed value is handed to the cache.
 */
package elvinor.reccomplex.mixin;

import elvinor.reccomplex.worldgen.RCPlanningNoiseCache;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlendedNoise.class)
public abstract class PlanningBlendedNoiseMixin {

    @Inject(remap = false, method = {"compute", "m_207386_"}, at = @At("HEAD"), cancellable = true)
    private void reccomplex$reusePlanningNoise(DensityFunction.FunctionContext functionContext, CallbackInfoReturnable<Double> callback) {
        Double value = RCPlanningNoiseCache.lookup((BlendedNoise) (Object) this, functionContext);
        // A null lookup means nothing is cached, so the original computation runs and the RETURN
        // hook records its result.
        if (value != null)
            callback.setReturnValue(value);
    }

    @Inject(remap = false, method = {"compute", "m_207386_"}, at = @At("RETURN"))
    private void reccomplex$rememberPlanningNoise(DensityFunction.FunctionContext functionContext, CallbackInfoReturnable<Double> callback) {
        // Only results from a computation that ran reach this point; a value returned from the
        // cache at HEAD does not.
        RCPlanningNoiseCache.remember((BlendedNoise) (Object) this, functionContext, callback.getReturnValueD());
    }
}

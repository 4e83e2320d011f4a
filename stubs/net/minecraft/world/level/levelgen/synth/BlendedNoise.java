// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.world.level.levelgen.DensityFunction;

/** The base terrain noise (target of PlanningBlendedNoiseMixin); plain: the stand-in's terrain is flat, so no noise. */
public class BlendedNoise implements DensityFunction
{
    @Override
    public double compute(DensityFunction.FunctionContext context)
    {
        return 0.0;
    }
}

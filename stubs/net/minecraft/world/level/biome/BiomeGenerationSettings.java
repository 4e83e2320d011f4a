// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The placed features of a biome, one set per generation step; biome modifiers add to them. */
public final class BiomeGenerationSettings
{
    private final List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();

    public List<HolderSet<PlacedFeature>> features()
    {
        return steps.stream().map(HolderSet::direct).toList();
    }

    /** Stand-in host: what a biome modifier that adds features does. */
    public void addFeature(int step, Holder<PlacedFeature> feature)
    {
        while (steps.size() <= step)
        {
            steps.add(new ArrayList<>());
        }
        steps.get(step).add(feature);
    }
}

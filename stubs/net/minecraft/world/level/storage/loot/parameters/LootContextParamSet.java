// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** The parameters a kind of loot context requires. */
public final class LootContextParamSet
{
    private final Set<LootContextParam<?>> required;

    LootContextParamSet(Set<LootContextParam<?>> required)
    {
        this.required = required;
    }

    public Set<LootContextParam<?>> getRequired()
    {
        return required;
    }
}

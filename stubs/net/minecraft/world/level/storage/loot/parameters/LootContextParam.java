// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A named value a loot context may carry. */
public final class LootContextParam<T>
{
    private final String name;

    LootContextParam(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "<parameter " + name + ">";
    }
}

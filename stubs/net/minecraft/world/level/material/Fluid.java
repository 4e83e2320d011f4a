// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.material;

/** A fluid kind; its states are a source or a flowing amount of 1 to 8. */
public class Fluid
{
    private final String name;
    private final FluidState source;

    Fluid(String name, boolean empty)
    {
        this.name = name;
        this.source = new FluidState(this, empty ? 0 : 8, !empty);
    }

    public FluidState defaultFluidState()
    {
        return source;
    }

    public FluidState getSource(boolean falling)
    {
        return source;
    }

    public FluidState getFlowing(int amount, boolean falling)
    {
        return this == Fluids.EMPTY ? source : new FluidState(this, Math.max(1, Math.min(8, amount)), false);
    }

    public boolean isSame(Fluid other)
    {
        return other == this;
    }

    @Override
    public String toString()
    {
        return name;
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.level.material;

public final class FluidState
{
    private final Fluid type;
    private final int amount;
    private final boolean source;

    FluidState(Fluid type, int amount, boolean source)
    {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType()
    {
        return type;
    }

    public boolean isEmpty()
    {
        return type == Fluids.EMPTY;
    }

    public boolean is(Fluid fluid)
    {
        return type == fluid;
    }

    public boolean isSource()
    {
        return source;
    }

    public int getAmount()
    {
        return amount;
    }

    @Override
    public String toString()
    {
        return type + (source ? "[source]" : "[amount=" + amount + "]");
    }
}

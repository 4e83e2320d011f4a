// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.world.item.component;

/** Whether a stack's tooltip is shown; the stand-in draws no tooltips. */
public record TooltipDisplay(boolean hideTooltip)
{
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}

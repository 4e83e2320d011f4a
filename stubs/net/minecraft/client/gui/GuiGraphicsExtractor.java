// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Collects what a frame would draw; the stand-in draws nothing, so every call does nothing. */
public class GuiGraphicsExtractor
{
    public GuiGraphicsExtractor()
    {
    }

    public void text(Font font, Component text, int x, int y, int color)
    {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color)
    {
    }

    public void setTooltipForNextFrame(Font font, Component text, int mouseX, int mouseY)
    {
    }

    public void item(net.minecraft.world.item.ItemStack stack, int x, int y)
    {
    }
}

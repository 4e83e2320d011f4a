// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** Collects what a frame would draw; the stand-in draws nothing but keeps the texts, in order. */
public class GuiGraphicsExtractor
{
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor()
    {
    }

    public void text(Font font, Component text, int x, int y, int color)
    {
        texts.add(text.getString());
    }

    /** Stand-in hook for the host: the texts this frame drew, in the order drawn. */
    public List<String> texts()
    {
        return texts;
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

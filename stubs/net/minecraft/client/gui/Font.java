// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui;

/** Text metrics without glyphs: every character is 6 pixels wide (5 and a pixel of spacing). */
public class Font
{
    public final int lineHeight = 9;

    public int width(String text)
    {
        return text.length() * 6;
    }
}

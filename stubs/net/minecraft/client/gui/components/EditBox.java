// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** A one-line text field; its message is the field's name. It holds at most 32 characters unless setMaxLength says otherwise. */
public class EditBox extends AbstractWidget
{
    private int maxLength = 32;
    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message)
    {
        super(x, y, width, height, message);
    }

    /** Sets the text (cut to the maximum length) and tells the responder, as typing does. */
    public void setValue(String text)
    {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null)
        {
            responder.accept(value);
        }
    }

    /** Sets the maximum length; a longer value is cut to it, as in the game. */
    public void setMaxLength(int length)
    {
        maxLength = length;
        if (value.length() > length)
        {
            setValue(value);
        }
    }

    public String getValue()
    {
        return value;
    }

    public void setResponder(Consumer<String> responder)
    {
        this.responder = responder;
    }

    /** The caret; nothing is drawn, so it changes nothing. */
    public void setCursorPosition(int pos)
    {
    }

    /** The selection's other end; nothing is drawn, so it changes nothing. */
    public void setHighlightPos(int pos)
    {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
    }
}

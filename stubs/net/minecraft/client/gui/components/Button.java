// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractWidget
{
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;

    /**
     * The narration callback is ignored here, while Minecraft's Button keeps it to build the
     * narrated message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration)
    {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress)
    {
        return new Builder(message, onPress);
    }

    /** What a click on the button does (the caller checks that it is active and visible). */
    public void onPress()
    {
        onPress.onPress(this);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        extractDefaultSprite(graphics);
    }

    /**
     * This draws nothing, where Minecraft draws the button's background sprite.
     */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics)
    {
    }

    public interface OnPress
    {
        void onPress(Button button);
    }

    public interface CreateNarration
    {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder
    {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress)
        {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build()
        {
            return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        }
    }
}

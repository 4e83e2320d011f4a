// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A screen that draws nothing but holds its widgets in the order they were added. */
public abstract class Screen implements Renderable
{
    private static final int KEY_ESCAPE = 256;
    protected final Component title;
    protected final Minecraft minecraft;
    protected final Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    public int width;
    public int height;
    private boolean initialized;

    protected Screen(Component title)
    {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    public Component getTitle()
    {
        return title;
    }

    /** Sizes the screen and builds its widgets; a second call rebuilds them. */
    public void init(int width, int height)
    {
        this.width = width;
        this.height = height;
        if (initialized)
        {
            clearWidgets();
        }
        init();
        initialized = true;
    }

    protected void init()
    {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget)
    {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets()
    {
        renderables.clear();
        children.clear();
    }

    /** The widgets the player can use, in the order they were added. */
    public List<? extends GuiEventListener> children()
    {
        return children;
    }

    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY)
    {
        for (GuiEventListener child : children)
        {
            if (child.isMouseOver(mouseX, mouseY))
            {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    /** Escape closes the screen; other keys do nothing here. */
    public boolean keyPressed(KeyEvent event)
    {
        if (event.key() == KEY_ESCAPE)
        {
            onClose();
            return true;
        }
        return false;
    }

    public void onClose()
    {
        minecraft.setScreen(null);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {
        for (Renderable renderable : renderables)
        {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}

// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener
{
    boolean isMouseOver(double mouseX, double mouseY);
}

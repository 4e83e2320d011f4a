// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event
{
    /** Posted on the game bus when the mouse wheel turns outside a screen; cancelling it keeps the hotbar still. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent
    {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY)
        {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY()
        {
            return scrollDeltaY;
        }
    }
}

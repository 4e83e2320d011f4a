// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus before (Pre) and after (Post) each client tick. */
public abstract class ClientTickEvent extends Event
{
    protected ClientTickEvent()
    {
    }

    public static class Pre extends ClientTickEvent
    {
        public Pre()
        {
        }
    }

    public static class Post extends ClientTickEvent
    {
        public Post()
        {
        }
    }
}

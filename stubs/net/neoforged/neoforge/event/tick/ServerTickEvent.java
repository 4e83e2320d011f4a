// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.event.tick;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event
{
    private final MinecraftServer server;

    protected ServerTickEvent(MinecraftServer server)
    {
        this.server = server;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    /** Posted after each server tick. */
    public static class Post extends ServerTickEvent
    {
        public Post(MinecraftServer server)
        {
            super(server);
        }
    }
}

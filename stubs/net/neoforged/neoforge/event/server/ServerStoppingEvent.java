// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** Posted when the server begins to stop, while its levels are still there. */
public class ServerStoppingEvent extends Event
{
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server)
    {
        this.server = server;
    }

    public MinecraftServer getServer()
    {
        return server;
    }
}

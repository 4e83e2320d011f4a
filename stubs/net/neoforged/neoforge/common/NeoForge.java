// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge
{
    /** The game bus: server, level, player, tick and command events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge()
    {
    }
}

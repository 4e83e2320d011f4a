// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod's bus once, at start; payload kinds are registered through its registrar. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent
{
    public RegisterPayloadHandlersEvent()
    {
    }

    public PayloadRegistrar registrar(String version)
    {
        return new PayloadRegistrar(version);
    }
}

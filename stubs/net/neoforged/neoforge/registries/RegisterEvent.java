// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per registry, in the host's registry order. */
public final class RegisterEvent extends Event implements IModBusEvent
{
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry)
    {
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey()
    {
        return registry.key();
    }

    public Registry<?> getRegistry()
    {
        return registry;
    }
}

// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus at client start; registered mappings join the game options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent
{
    public RegisterKeyMappingsEvent()
    {
    }

    public void register(KeyMapping key)
    {
        Options options = Minecraft.getInstance().options;
        options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        options.keyMappings[options.keyMappings.length - 1] = key;
    }
}

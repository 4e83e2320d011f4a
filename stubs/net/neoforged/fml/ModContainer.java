// Stand-in for the host (NeoForge/FML), not served by any registry here: only the members this mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer
{
    private final String modId;
    private final IEventBus eventBus;
    private final List<RegisteredConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus)
    {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId()
    {
        return modId;
    }

    public IEventBus getEventBus()
    {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName)
    {
        // Only records the spec and loads nothing; the game's container hands it to its config
        // tracker.
        configs.add(new RegisteredConfig(type, spec, fileName));
    }

    public List<RegisteredConfig> configs()
    {
        return configs;
    }

    public record RegisteredConfig(ModConfig.Type type, ModConfigSpec spec, String fileName)
    {
    }
}

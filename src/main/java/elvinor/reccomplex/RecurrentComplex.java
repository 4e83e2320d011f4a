/*
 * Connects the mod to the host when the host constructs it. The constructor migrates old names in
 * the common config file, registers that config and creates the user data directories. It then
 * registers content and networking on the mod event bus, and runtime listeners for commands,
 * sapling growth, deferred placements and locate jobs on the game-wide NeoForge bus. Key mappings
 * are registered only on the client distribution.
 */
package elvinor.reccomplex;

import elvinor.reccomplex.block.RCBlocks;
import elvinor.reccomplex.client.RCKeyMappings;
import elvinor.reccomplex.commands.RecurrentComplexCommands;
import elvinor.reccomplex.item.RCItems;
import elvinor.reccomplex.network.RCNetwork;
import elvinor.reccomplex.worldgen.LegacyDeferredWorldgenPlacements;
import elvinor.reccomplex.worldgen.LegacySaplingEventHandler;
import elvinor.reccomplex.worldgen.RCNaturalStructureLocateJobs;
import elvinor.reccomplex.worldgen.RCWorldgenRegistry;

import java.io.IOException;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. The host constructs it once, with the mod event bus, and it joins every
 * part of the mod to the host.
 */
@Mod("reccomplex")
public final class RecurrentComplex
{
    public static final Logger LOGGER = LoggerFactory.getLogger("reccomplex");

    public RecurrentComplex(IEventBus modEventBus, ModContainer modContainer)
    {
        // Old key names are moved before the host reads the file, so their values are kept.
        RCConfig.ConfigMigrationResult migration = RCConfig.migratePublicConfigNames(RCConfig.commonConfigPath(FMLPaths.CONFIGDIR.get()));
        // The message is logged only when the migration changed something, so an up-to-date config
        // file adds no log line.
        if (migration.changed())
        {
            LOGGER.info("Migrated RC config names {}, removed old sections {}", migration.migratedPaths(), migration.removedSections());
        }
        modContainer.registerConfig(ModConfig.Type.COMMON, RCConfig.SPEC, RCConfig.COMMON_CONFIG_FILE);
        // A failure to create the directories is logged as a warning and does not stop the
        // constructor, so the rest of the registration still runs.
        try
        {
            RCUserDataDirectories.ensure(FMLPaths.CONFIGDIR.get());
        }
        catch (IOException e)
        {
            LOGGER.warn("Could not create the RC user data directories", e);
        }

        // These registrations go to the mod event bus that the host passed in, not to the
        // game-wide bus used further down.
        RCBlocks.register(modEventBus);
        RCItems.register(modEventBus);
        RCWorldgenRegistry.register(modEventBus);
        RCNetwork.register(modEventBus);
        if (FMLEnvironment.getDist() == Dist.CLIENT)
        {
            modEventBus.addListener(RCKeyMappings::register);
        }

        NeoForge.EVENT_BUS.addListener(RecurrentComplexCommands::register);
        NeoForge.EVENT_BUS.addListener(LegacySaplingEventHandler::onSaplingGrow);
        // Deferred placements and locate jobs each get a server tick listener and a server
        // stopping listener.
        NeoForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onServerTick);
        NeoForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(LegacyDeferredWorldgenPlacements::onServerStopping);
        NeoForge.EVENT_BUS.addListener(RCNaturalStructureLocateJobs::onServerTick);
        NeoForge.EVENT_BUS.addListener(RCNaturalStructureLocateJobs::onServerStopping);
    }
}

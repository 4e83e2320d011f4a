// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The integrated server of the stand-in host: its levels, players, commands and tick counter. */
public class MinecraftServer
{
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private BiConsumer<ServerLevel, LevelChunk> chunkGenerated = (level, chunk) -> {
    };
    private int tickCount;

    /**
     * The stub always creates just the overworld, nether and end from one seed, while the host's
     * server loads its levels from the saved world and its data packs.
     */
    public MinecraftServer(long seed)
    {
        for (ResourceKey<Level> dimension : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END))
        {
            levels.put(dimension, new ServerLevel(this, dimension, seed));
        }
    }

    public Iterable<ServerLevel> getAllLevels()
    {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension)
    {
        return levels.get(dimension);
    }

    public ServerLevel overworld()
    {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList()
    {
        return playerList;
    }

    public Commands getCommands()
    {
        return commands;
    }

    public int getTickCount()
    {
        return tickCount;
    }

    public void tickCounter()
    {
        tickCount++;
    }

    /** The host's structure and feature passes, run after the flat terrain of a new chunk is laid. */
    public void setChunkGenerated(BiConsumer<ServerLevel, LevelChunk> chunkGenerated)
    {
        this.chunkGenerated = chunkGenerated;
    }

    public void afterChunkGenerated(ServerLevel level, LevelChunk chunk)
    {
        chunkGenerated.accept(level, chunk);
    }

    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();

    public StructureTemplateManager getStructureManager()
    {
        return structureTemplateManager;
    }

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public ReloadableServerRegistries.Holder reloadableRegistries()
    {
        return reloadableRegistries;
    }
}

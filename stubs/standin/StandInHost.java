// Stand-in for the host (the game and its mod loader): starts the mod as FML would, runs a server
// with one flat overworld and an operator player, and takes typed lines as that player.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import elvinor.reccomplex.client.LegacyOperationPreviewClientState;
import elvinor.reccomplex.client.LegacySelectionClientState;
import elvinor.reccomplex.network.SelectionSyncMessage;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.jarcontents.JarContents;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class StandInHost
{
    private static final String MOD_PACKAGE = "elvinor.reccomplex";
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final List<ModContainer> mods = new ArrayList<>();
    private final MinecraftServer server;
    private final ServerPlayer player;

    private StandInHost(Path gameDir) throws IOException
    {
        FMLPaths.setGameDir(gameDir);
        // The dist is fixed to CLIENT, so server and client share one process, and only subscriber
        // classes whose dists include the client are registered below.
        FMLEnvironment.setDist(Dist.CLIENT);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        List<Class<?>> classes = discover();
        for (Class<?> type : classes)
        {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null)
            {
                ModList.get().add(mod.value(), JarContents.ofFolder(codeRoot(type)));
                mods.add(construct(type, mod.value()));
            }
        }
        for (Class<?> type : classes)
        {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && List.of(subscriber.value()).contains(FMLEnvironment.getDist()))
            {
                // Each subscriber class goes on the game bus only; NeoForge also sends a
                // subscriber's handlers for mod-bus events to that mod's own bus, which this host
                // does not do.
                NeoForge.EVENT_BUS.register(type);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.all())
        {
            postToMods(new RegisterEvent(registry));
        }
        BuiltInRegistries.CREATIVE_MODE_TAB.listElements().forEach(tab -> postToMods(new BuildCreativeModeTabContentsEvent(tab.key(), tab.value())));
        for (ModContainer mod : mods)
        {
            for (ModContainer.RegisteredConfig config : mod.configs())
            {
                config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.fileName()));
            }
        }
        postToMods(new RegisterPayloadHandlersEvent());
        if (FMLEnvironment.getDist() == Dist.CLIENT)
        {
            postToMods(new RegisterKeyMappingsEvent());
        }
        this.server = new MinecraftServer(0L);
        server.setChunkGenerated(new StandInWorldgen()::generate);
        // Commands are registered once, at start; the game posts this event again whenever its
        // data is reloaded, so a handler can run more than once there.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLevel overworld = server.overworld();
        this.player = new ServerPlayer(server, overworld, "Dev", PermissionLevel.OWNERS, message -> output.add(message.getString()));
        player.setPos(0.5, overworld.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5);
        server.getPlayerList().getPlayers().add(player);
        overworld.addFreshEntity(player);
        NetworkRegistry.connect(player);
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().level = overworld;
    }

    /** Starts the mod with its game directory (created if missing). */
    public static StandInHost start(Path gameDir) throws IOException
    {
        return new StandInHost(gameDir);
    }

    public MinecraftServer server()
    {
        return server;
    }

    public ServerPlayer player()
    {
        return player;
    }

    /** Runs one typed line and returns what it printed, one message a line. */
    public String run(String line)
    {
        output.clear();
        String trimmed = line.trim();
        if (trimmed.startsWith("/") || trimmed.equals("rc") || trimmed.startsWith("rc "))
        {
            command(trimmed.startsWith("/") ? trimmed.substring(1) : trimmed);
        }
        else if (!trimmed.isEmpty())
        {
            hostLine(trimmed.split("\\s+", 2));
        }
        // Payloads sent while the line ran are handled here, before its output is returned, and
        // not on the receiver's next tick as in the game; replies that handlers send meanwhile are
        // handled in the same call.
        NetworkRegistry.deliverPending();
        return String.join("\n", output);
    }

    /** Stops the server as the game does: posts ServerStoppingEvent while the levels are there; returns what it printed. */
    public String stop()
    {
        output.clear();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppingEvent(server));
        return String.join("\n", output);
    }

    /** What a player or the engine would do: the words of a line that is not a command. */
    private void hostLine(String[] words)
    {
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0])
        {
            case "key" -> pressKey(rest);
            case "screen" -> printScreen();
            case "text" -> printScreenText();
            case "client" -> printClientState();
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "block" -> output.add(server.overworld().getBlockState(parsePos(rest)).toString());
            case "tick" -> tick(rest.isBlank() ? "1" : rest.trim());
            case "logout" -> NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            case "use" -> useItem(rest.trim().split("\\s+"));
            case "scroll" -> scroll(rest.trim().split("\\s+"));
            case "tp" -> teleport(rest.trim().split("\\s+"));
            case "chunk" -> loadChunk(rest);
            case "grow" -> grow(parsePos(rest));
            default -> output.add("Unknown host line: " + String.join(" ", words));
        }
    }

    /**
     * Presses a key mapping by its name or the name's last part (undo for key.reccomplex.undo), then ticks the client.
     * While a screen is open the key goes to the screen instead, as in the game; "escape" closes it.
     */
    private void pressKey(String name)
    {
        Screen open = Minecraft.getInstance().screen;
        if (name.equals("escape") && open != null)
        {
            open.keyPressed(new KeyEvent(256, 0, 0));
            return;
        }
        KeyMapping mapping = java.util.Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(candidate -> candidate.getName().equals(name) || candidate.getName().endsWith("." + name))
                .findFirst().orElse(null);
        if (mapping == null)
        {
            output.add("No key mapping " + name);
            return;
        }
        if (open == null)
        {
            mapping.press();
        }
        // Only one client tick follows a key press here, whereas the game ticks the client twenty
        // times a second.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        NetworkRegistry.deliverPending();
        printScreenTitle();
    }

    private void printScreenTitle()
    {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null)
        {
            output.add("Screen: " + screen.getTitle().getString());
        }
    }

    /** Prints the open screen: its title, then each widget's label or field value, numbered. */
    private void printScreen()
    {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null)
        {
            output.add("No screen is open.");
            return;
        }
        screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0.0F);
        printScreenTitle();
        List<? extends GuiEventListener> children = screen.children();
        for (int i = 0; i < children.size(); i++)
        {
            if (children.get(i) instanceof AbstractWidget widget && widget.visible)
            {
                String text = widget instanceof EditBox box ? "[" + box.getValue() + "]" : widget.getMessage().getString();
                output.add(i + ": " + text + (widget.active ? "" : " (inactive)"));
            }
        }
    }

    /** Prints the texts the open screen draws in one frame (its status line among them), one a line. */
    private void printScreenText()
    {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null)
        {
            output.add("No screen is open.");
            return;
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        output.addAll(graphics.texts());
    }

    /** Prints what the client holds of the mod's selection and operation preview (what it would draw). */
    private void printClientState()
    {
        SelectionSyncMessage selection = LegacySelectionClientState.get();
        output.add("Selection: " + selection.first().map(BlockPos::toShortString).orElse("unset") + " -> " + selection.second().map(BlockPos::toShortString).orElse("unset"));
        output.add("Preview: " + LegacyOperationPreviewClientState.get().preview()
                .map(preview -> preview.operationType() + " " + preview.label() + " at " + preview.origin().toShortString() + " " + preview.dimensions() + " " + preview.ghostSummary())
                .orElse("none"));
    }

    /** Clicks the first visible, active button whose label is the given text (or the widget of that number). */
    private void click(String label)
    {
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget widget = screen == null ? null : findWidget(screen, label);
        if (!(widget instanceof Button button) || !button.active)
        {
            output.add("No active button '" + label + "' on the screen.");
            return;
        }
        button.onPress();
        NetworkRegistry.deliverPending();
        printScreenTitle();
    }

    /** "type <number> <text>": sets the text of an edit box, as typing it would. */
    private void type(String rest)
    {
        String[] parts = rest.split("\\s+", 2);
        Screen screen = Minecraft.getInstance().screen;
        AbstractWidget widget = screen == null ? null : findWidget(screen, parts[0]);
        if (!(widget instanceof EditBox box))
        {
            output.add("No text field " + parts[0] + " on the screen.");
            return;
        }
        box.setValue(parts.length > 1 ? parts[1] : "");
        NetworkRegistry.deliverPending();
    }

    private static AbstractWidget findWidget(Screen screen, String labelOrNumber)
    {
        List<? extends GuiEventListener> children = screen.children();
        if (labelOrNumber.matches("\\d+"))
        {
            int index = Integer.parseInt(labelOrNumber);
            return index < children.size() && children.get(index) instanceof AbstractWidget widget ? widget : null;
        }
        for (GuiEventListener child : children)
        {
            if (child instanceof AbstractWidget widget && widget.visible && widget.active && widget.getMessage().getString().equals(labelOrNumber))
            {
                return widget;
            }
        }
        return null;
    }

    /** "tick [n]": runs n server ticks: each level's due block ticks, then the server tick event. */
    private void tick(String count)
    {
        if (!count.matches("\\d{1,6}"))
        {
            output.add("Usage: tick [n]");
            return;
        }
        for (int i = 0; i < Integer.parseInt(count); i++)
        {
            // Each tick here only runs due scheduled block ticks and posts ServerTickEvent.Post;
            // the game also ticks entities and random block ticks, and posts ServerTickEvent.Pre
            // before the tick.
            server.getAllLevels().forEach(level -> level.tickScheduled());
            server.tickCounter();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(server));
        }
    }

    /**
     * "use <item id> on <x y z> [sneak]" or "use <item id>" (in the air): the player holds the item in the main hand
     * (a stack of it already held is kept) and uses it on the top face of the block, or in the air, as the game does
     * on the server; prints the result.
     */
    private void useItem(String[] words)
    {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(words[0]));
        if (!player.getMainHandItem().is(item))
        {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        }
        player.setShiftKeyDown(words.length > 5 && words[5].equals("sneak"));
        ServerLevel level = server.overworld();
        InteractionResult result = words.length > 1 && words[1].equals("on")
                ? item.useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, player.getMainHandItem(), parsePos(words[2] + " " + words[3] + " " + words[4]), Direction.UP))
                : item.use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        output.add("Use: " + result);
    }

    /** "tp <x y z>": the player walks there (the look direction is kept). */
    private void teleport(String[] xyz)
    {
        player.setPos(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
    }

    /** "scroll <delta> [ctrl]": turns the mouse wheel outside a screen, with Ctrl held if asked. */
    private void scroll(String[] words)
    {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.controlDown = words.length > 1 && words[1].equals("ctrl");
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(Double.parseDouble(words[0])));
        minecraft.controlDown = false;
    }

    /** "chunk <x> <z>": loads the overworld chunk, generating it first if it is new. */
    private void loadChunk(String rest)
    {
        String[] parts = rest.trim().split("\\s+");
        int chunkX = Integer.parseInt(parts[0]);
        int chunkZ = Integer.parseInt(parts[1]);
        boolean loaded = server.overworld().getChunkIfLoaded(chunkX, chunkZ) != null;
        server.overworld().getChunk(chunkX, chunkZ);
        output.add("Chunk " + chunkX + ", " + chunkZ + (loaded ? " was loaded" : " generated"));
    }

    /** A sapling grows: BlockGrowFeatureEvent, and unless a handler cancels it the sapling becomes a tree (plain: one log). */
    private void grow(BlockPos pos)
    {
        ServerLevel level = server.overworld();
        if (!(level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.SaplingBlock))
        {
            output.add("No sapling at " + pos.toShortString());
            return;
        }
        net.neoforged.neoforge.event.level.BlockGrowFeatureEvent event = new net.neoforged.neoforge.event.level.BlockGrowFeatureEvent(level, level.getRandom(), pos);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled())
        {
            output.add("Growth at " + pos.toShortString() + " was taken over");
            return;
        }
        level.setBlockAndUpdate(pos, net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState());
        output.add("A tree grew at " + pos.toShortString());
    }

    private BlockPos parsePos(String text)
    {
        String[] parts = text.trim().split("\\s+");
        return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    private void command(String command)
    {
        CommandSourceStack source = player.createCommandSourceStack();
        try
        {
            server.getCommands().getDispatcher().execute(command, source);
        }
        catch (CommandSyntaxException e)
        {
            output.add(e.getMessage());
        }
        catch (RuntimeException e)
        {
            output.add("Command failed: " + e);
        }
    }

    public BlockPos playerPos()
    {
        return player.blockPosition();
    }

    private void postToMods(net.neoforged.bus.api.Event event)
    {
        for (ModContainer mod : mods)
        {
            mod.getEventBus().post(event);
        }
    }

    private static ModContainer construct(Class<?> type, String modId)
    {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, modBus);
        try
        {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            for (int i = 0; i < args.length; i++)
            {
                // A parameter of any type other than the event bus, the container or the dist gets
                // null here, whereas FML refuses to construct a mod whose constructor has an
                // argument type it does not support.
                args[i] = parameterTypes[i] == IEventBus.class ? modBus
                        : parameterTypes[i] == ModContainer.class ? container
                        : parameterTypes[i] == Dist.class ? FMLEnvironment.getDist()
                        : null;
            }
            constructor.newInstance(args);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        }
        return container;
    }

    private static Path codeRoot(Class<?> type) throws IOException
    {
        try
        {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IOException(e);
        }
    }

    /** Every class of the mod's package on the class path, loaded without initialising it. */
    private static List<Class<?>> discover() throws IOException
    {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = StandInHost.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(MOD_PACKAGE.replace('.', '/'))))
        {
            // Only directory class-path entries are walked, so classes packed in a jar are not
            // discovered, unlike FML, which scans mod jars.
            if (!"file".equals(url.getProtocol()))
            {
                continue;
            }
            Path root;
            try
            {
                root = Path.of(url.toURI());
            }
            catch (URISyntaxException e)
            {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root))
            {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList())
                {
                    String relative = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                    String name = MOD_PACKAGE + "." + relative.substring(0, relative.length() - ".class".length());
                    try
                    {
                        classes.add(Class.forName(name, false, loader));
                    }
                    catch (ClassNotFoundException | LinkageError e)
                    {
                        throw new IOException("Cannot load " + name, e);
                    }
                }
            }
        }
        return classes;
    }
}

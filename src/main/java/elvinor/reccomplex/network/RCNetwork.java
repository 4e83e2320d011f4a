/*
 * Registers the mod's custom payloads and wraps the NeoForge calls that send them. register adds
 * registerPayloads to the mod event bus once. When the event fires, each payload type is bound,
 * under one protocol version, to its direction, stream codec and handler. Client-bound handlers
 * store sync data in client state or call browser hooks when running on the client distribution.
 * Server-bound handlers resolve the sender to a ServerPlayer and pass it on to the command-side
 * handlers. Server-to-client sends go through PacketDistributor.sendToPlayer, and client-to-server
 * sends go through ClientPacketDistributor.sendToServer.
 */
package elvinor.reccomplex.network;

import elvinor.reccomplex.client.LegacyOperationPreviewClientState;
import elvinor.reccomplex.client.LegacySelectionClientState;
import elvinor.reccomplex.client.RCBrowserClientHooks;
import elvinor.reccomplex.commands.LegacyBrowserNetworkHandler;
import elvinor.reccomplex.commands.RCKeybindNetworkHandler;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RCNetwork {
    /**
     * Every payload below is registered under this one version string through event.registrar.
     */
    private static final String PROTOCOL_VERSION = "22";
    /**
     * Set once the listener has been added, so later calls to register return early instead of
     * adding a second listener.
     */
    private static boolean registered;

    private RCNetwork() {
    }

    public static void register(IEventBus modEventBus) {
        if (registered) {
            return;
        }

        modEventBus.addListener(RCNetwork::registerPayloads);
        registered = true;
    }

    /**
     * Each message type calls this with its own path, all in the "reccomplex" namespace;
     * "selection_sync" gives the id reccomplex:selection_sync.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("reccomplex", path));
    }

    /**
     * playToClient registers payloads that the server sends to the client, and playToServer
     * registers those the client sends to the server. Each codec given here decides the byte
     * layout read on arrival.
     */
    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);
        // Both sync payloads ignore the context and hand the decoded message directly to the
        // matching client state holder.
        registrar.playToClient(SelectionSyncMessage.TYPE, SelectionSyncMessage.STREAM_CODEC, (message, context) -> LegacySelectionClientState.set(message));
        registrar.playToServer(FloatingSelectorRangeMessage.TYPE, FloatingSelectorRangeMessage.STREAM_CODEC, RCNetwork::handleFloatingSelectorRange);
        registrar.playToClient(OperationPreviewSyncMessage.TYPE, OperationPreviewSyncMessage.STREAM_CODEC, (message, context) -> LegacyOperationPreviewClientState.set(message));
        registrar.playToClient(BrowserOpenMessage.TYPE, BrowserOpenMessage.STREAM_CODEC, RCNetwork::handleBrowserOpen);
        registrar.playToServer(BrowserRequestMessage.TYPE, BrowserRequestMessage.STREAM_CODEC, RCNetwork::handleBrowserRequest);
        registrar.playToClient(BrowserResponseMessage.TYPE, BrowserResponseMessage.STREAM_CODEC, RCNetwork::handleBrowserResponse);
        registrar.playToServer(BrowserActionMessage.TYPE, BrowserActionMessage.STREAM_CODEC, RCNetwork::handleBrowserAction);
        registrar.playToClient(BrowserStatusMessage.TYPE, BrowserStatusMessage.STREAM_CODEC, RCNetwork::handleBrowserStatus);
        // Keybind actions arrive from the client and go to the server-side keybind handler
        // together with the sending player.
        registrar.playToServer(KeybindActionMessage.TYPE, KeybindActionMessage.STREAM_CODEC, RCNetwork::handleKeybindAction);
    }

    /**
     * Each server-side send targets a single player connection.
     */
    public static void sendSelection(ServerPlayer player, SelectionSyncMessage message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    public static void sendOperationPreview(ServerPlayer player, OperationPreviewSyncMessage message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    /**
     * Client-side sends use ClientPacketDistributor and take no player, because they always go to
     * the server.
     */
    public static void sendFloatingSelectorRange(FloatingSelectorRangeMessage message) {
        ClientPacketDistributor.sendToServer(message);
    }

    public static void sendOpenBrowser(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new BrowserOpenMessage());
    }

    public static void sendBrowserRequest(BrowserRequestMessage message) {
        ClientPacketDistributor.sendToServer(message);
    }

    public static void sendBrowserResponse(ServerPlayer player, BrowserResponseMessage message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    public static void sendBrowserAction(BrowserActionMessage message) {
        ClientPacketDistributor.sendToServer(message);
    }

    public static void sendBrowserStatus(ServerPlayer player, BrowserStatusMessage message) {
        PacketDistributor.sendToPlayer(player, message);
    }

    /**
     * Only the action is chosen by the caller; the message is built here.
     */
    public static void sendKeybindAction(KeybindActionMessage.Action action) {
        ClientPacketDistributor.sendToServer(new KeybindActionMessage(action));
    }

    /**
     * serverPlayer can return null, and that null is passed straight to the handler.
     */
    private static void handleFloatingSelectorRange(FloatingSelectorRangeMessage message, IPayloadContext context) {
        FloatingSelectorRangeMessage.handle(message, serverPlayer(context));
    }

    private static void handleBrowserRequest(BrowserRequestMessage message, IPayloadContext context) {
        LegacyBrowserNetworkHandler.handleRequest(message, serverPlayer(context));
    }

    private static void handleBrowserOpen(BrowserOpenMessage message, IPayloadContext context) {
        // The distribution check keeps calls into client hook classes to the physical client, and
        // on other distributions the message is dropped.
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            RCBrowserClientHooks.openBrowser();
        }
    }

    /**
     * Same client-only guard as handleBrowserOpen, passing the decoded response to the browser
     * hooks.
     */
    private static void handleBrowserResponse(BrowserResponseMessage message, IPayloadContext context) {
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            RCBrowserClientHooks.handleResponse(message);
        }
    }

    private static void handleBrowserAction(BrowserActionMessage message, IPayloadContext context) {
        LegacyBrowserNetworkHandler.handleAction(message, serverPlayer(context));
    }

    /**
     * Same client-only guard, passing the status message to the browser hooks.
     */
    private static void handleBrowserStatus(BrowserStatusMessage message, IPayloadContext context) {
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            RCBrowserClientHooks.handleStatus(message);
        }
    }

    private static void handleKeybindAction(KeybindActionMessage message, IPayloadContext context) {
        RCKeybindNetworkHandler.handleAction(message, serverPlayer(context));
    }

    /**
     * Returns null whenever the context's player is not a ServerPlayer, so each server-bound
     * handler must accept a null player.
     */
    private static ServerPlayer serverPlayer(IPayloadContext context) {
        Player player = context.player();
        return player instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }
}

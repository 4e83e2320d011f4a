// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered payload kinds and the in-process connection between the server and the one
 * stand-in client. A sent payload is encoded with its codec at once and queued; deliverPending
 * decodes it from those bytes and calls the receiving side's handler, as the host does on the
 * receiver's next tick. Server-bound payloads come from the connected ServerPlayer; client-bound
 * ones reach the client only when sent to that player, and their context player is
 * Minecraft.getInstance().player.
 */
public final class NetworkRegistry
{
    private static final Logger LOGGER = LoggerFactory.getLogger("NetworkRegistry");
    private static final Map<Identifier, Registration<?>> SERVERBOUND = new HashMap<>();
    private static final Map<Identifier, Registration<?>> CLIENTBOUND = new HashMap<>();
    private static final Queue<Pending> PENDING = new ConcurrentLinkedQueue<>();
    private static volatile ServerPlayer connected;

    private NetworkRegistry()
    {
    }

    enum Flow
    {
        SERVERBOUND,
        CLIENTBOUND
    }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler)
    {
        @SuppressWarnings("unchecked")
        RegistryFriendlyByteBuf encode(CustomPacketPayload payload)
        {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            codec.encode(buffer, (T) payload);
            return buffer;
        }

        void decodeAndHandle(RegistryFriendlyByteBuf buffer, Player player)
        {
            T payload = codec.decode(buffer);
            if (buffer.readableBytes() > 0)
            {
                throw new IllegalStateException("Payload " + type.id() + " was larger than expected, found " + buffer.readableBytes() + " bytes extra whilst reading it");
            }
            handler.handle(payload, () -> player);
        }
    }

    private record Pending(Flow flow, Registration<?> registration, RegistryFriendlyByteBuf buffer, ServerPlayer sender)
    {
    }

    /** Called by PayloadRegistrar; a payload id can be registered once only. */
    static synchronized <T extends CustomPacketPayload> void register(Flow flow, CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler)
    {
        if (SERVERBOUND.containsKey(type.id()) || CLIENTBOUND.containsKey(type.id()))
        {
            throw new IllegalStateException("Duplicate payload registration: " + type.id());
        }
        (flow == Flow.SERVERBOUND ? SERVERBOUND : CLIENTBOUND).put(type.id(), new Registration<>(type, codec, handler));
    }

    /**
     * Host hook: the server player whose client is the stand-in client (null: no client is
     * connected). Until it is set, payloads in either direction are dropped.
     */
    public static void connect(ServerPlayer player)
    {
        connected = player;
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload)
    {
        if (player == null || player != connected)
        {
            LOGGER.info("Dropped payload {}: no client is connected for that player", payload.type().id());
            return;
        }
        queue(Flow.CLIENTBOUND, payload, player);
    }

    public static void sendToServer(CustomPacketPayload payload)
    {
        ServerPlayer sender = connected;
        if (sender == null)
        {
            LOGGER.info("Dropped payload {}: the client is not connected to a server", payload.type().id());
            return;
        }
        queue(Flow.SERVERBOUND, payload, sender);
    }

    private static void queue(Flow flow, CustomPacketPayload payload, ServerPlayer player)
    {
        Registration<?> registration;
        synchronized (NetworkRegistry.class)
        {
            registration = (flow == Flow.SERVERBOUND ? SERVERBOUND : CLIENTBOUND).get(payload.type().id());
        }
        if (registration == null)
        {
            LOGGER.info("Dropped payload {}: no {} handler is registered for it", payload.type().id(), flow.name().toLowerCase(Locale.ROOT));
            return;
        }
        PENDING.add(new Pending(flow, registration, registration.encode(payload), player));
    }

    /**
     * Host hook: decodes and handles every queued payload in the order sent, including those the
     * handlers send meanwhile, until none is left. Returns how many were handled.
     */
    public static int deliverPending()
    {
        int handled = 0;
        for (Pending pending = PENDING.poll(); pending != null; pending = PENDING.poll())
        {
            Player player = pending.flow() == Flow.SERVERBOUND ? pending.sender() : Minecraft.getInstance().player;
            if (player == null)
            {
                LOGGER.info("Dropped payload {}: the client has no player", pending.registration().type().id());
                continue;
            }
            pending.registration().decodeAndHandle(pending.buffer(), player);
            handled++;
        }
        return handled;
    }
}

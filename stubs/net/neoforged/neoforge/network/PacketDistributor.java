// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor
{
    private PacketDistributor()
    {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload)
    {
        NetworkRegistry.sendToClient(player, payload);
    }
}

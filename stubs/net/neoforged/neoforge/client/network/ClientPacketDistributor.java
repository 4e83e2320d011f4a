// Stand-in for the host (NeoForge), not served by any registry here: only the members this mod calls.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor
{
    private ClientPacketDistributor()
    {
    }

    public static void sendToServer(CustomPacketPayload payload)
    {
        NetworkRegistry.sendToServer(payload);
    }
}

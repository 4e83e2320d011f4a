// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network;

/** The buffer play payloads are written to; the stand-in has one registry set, so it adds nothing. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf
{
    public RegistryFriendlyByteBuf()
    {
    }
}

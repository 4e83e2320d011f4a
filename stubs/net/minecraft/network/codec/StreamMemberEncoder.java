// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T>
{
    void encode(T value, O buffer);
}

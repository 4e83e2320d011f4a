// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V>
{
    /** A codec from an encoder that takes the value first (a member of the value) and a decoder. */
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder)
    {
        return new StreamCodec<>()
        {
            @Override
            public V decode(B buffer)
            {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value)
            {
                encoder.encode(value, buffer);
            }
        };
    }
}

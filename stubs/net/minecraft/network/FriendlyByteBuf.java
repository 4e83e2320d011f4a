// Stand-in for the host (Minecraft), not served by any registry here: only the members this mod calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.core.BlockPos;

/** A growable byte buffer with a read and a write index, in the wire layout of the host. */
public class FriendlyByteBuf
{
    private static final int MAX_STRING_LENGTH = 32767;
    private byte[] bytes = new byte[64];
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf()
    {
    }

    public int readableBytes()
    {
        return writerIndex - readerIndex;
    }

    public FriendlyByteBuf writeByte(int value)
    {
        if (writerIndex == bytes.length)
        {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte()
    {
        if (readerIndex >= writerIndex)
        {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean value)
    {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean()
    {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeInt(int value)
    {
        writeByte(value >>> 24);
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        return writeByte(value);
    }

    public int readInt()
    {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    public FriendlyByteBuf writeLong(long value)
    {
        writeInt((int) (value >>> 32));
        return writeInt((int) value);
    }

    public long readLong()
    {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float value)
    {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat()
    {
        return Float.intBitsToFloat(readInt());
    }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public FriendlyByteBuf writeVarInt(int value)
    {
        while ((value & ~0x7F) != 0)
        {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt()
    {
        int value = 0;
        int shift = 0;
        byte current;
        do
        {
            current = readByte();
            value |= (current & 0x7F) << shift;
            shift += 7;
            if (shift > 35)
            {
                throw new RuntimeException("VarInt too big");
            }
        }
        while ((current & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String value)
    {
        if (value.length() > MAX_STRING_LENGTH)
        {
            // Plain RuntimeException here; the host throws Netty's EncoderException, which is also
            // unchecked.
            throw new RuntimeException("String too big (was " + value.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(encoded.length);
        for (byte b : encoded)
        {
            writeByte(b);
        }
        return this;
    }

    public String readUtf()
    {
        int length = readVarInt();
        if (length < 0 || length > MAX_STRING_LENGTH * 3)
        {
            // This check and the range check below throw plain RuntimeException and
            // IndexOutOfBoundsException, where the host throws Netty's DecoderException for both.
            throw new RuntimeException("The received encoded string buffer length is not valid: " + length);
        }
        if (length > readableBytes())
        {
            throw new IndexOutOfBoundsException("String of " + length + " bytes exceeds the " + readableBytes() + " readable bytes");
        }
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > MAX_STRING_LENGTH)
        {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + value.length() + " > " + MAX_STRING_LENGTH + ")");
        }
        return value;
    }

    /** Sent as the constant's ordinal. */
    public FriendlyByteBuf writeEnum(Enum<?> value)
    {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass)
    {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    /** Sent as the packed long of the position. */
    public FriendlyByteBuf writeBlockPos(BlockPos pos)
    {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos()
    {
        return BlockPos.of(readLong());
    }
}

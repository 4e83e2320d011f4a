// Stand-in for the host's (Minecraft's) NBT classes: only the members this mod calls, in the real binary format.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip-compressed NBT: a root compound with its (usually empty) name, big-endian, modified UTF-8 strings. */
public final class NbtIo {
    private NbtIo() {
    }

    /** Leaves the given stream open. */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        // The accounter argument is ignored, so no byte or nesting-depth limit applies, and the
        // given stream is left open, whereas the host counts both and closes the stream it reads.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)));
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(type, in);
    }

    /** Finishes the gzip data but leaves the given stream open. */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        // The host's version closes the given stream when done; this stub only finishes the gzip
        // data and leaves the stream open for the caller.
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
        out.flush();
        gzip.finish();
    }

    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: return new ShortTag(in.readShort());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int length = in.readInt();
                if (elementType == Tag.TAG_END && length > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) list.add(readPayload(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType; (entryType = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(entryType, in));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readLong();
                return new LongArrayTag(data);
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.value());
        else if (tag instanceof ShortTag t) out.writeShort(t.value());
        else if (tag instanceof IntTag t) out.writeInt(t.value());
        else if (tag instanceof LongTag t) out.writeLong(t.value());
        else if (tag instanceof FloatTag t) out.writeFloat(t.value());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.value());
        else if (tag instanceof ByteArrayTag t) {
            out.writeInt(t.data.length);
            out.write(t.data);
        } else if (tag instanceof StringTag t) out.writeUTF(t.value());
        else if (tag instanceof ListTag t) {
            byte elementType = t.isEmpty() ? Tag.TAG_END : t.get(0).getId();
            for (Tag element : t) {
                if (element.getId() != elementType) throw new IOException("ListTag elements of different types: " + t);
            }
            out.writeByte(elementType);
            out.writeInt(t.size());
            for (Tag element : t) writePayload(element, out);
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.keySet()) {
                Tag value = t.get(key);
                out.writeByte(value.getId());
                out.writeUTF(key);
                writePayload(value, out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.data.length);
            for (int value : t.data) out.writeInt(value);
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.data.length);
            for (long value : t.data) out.writeLong(value);
        } else if (!(tag instanceof EndTag)) throw new IOException("Unknown tag: " + tag);
    }
}

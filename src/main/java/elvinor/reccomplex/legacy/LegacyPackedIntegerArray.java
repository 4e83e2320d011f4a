package elvinor.reccomplex.legacy;

/**
 * Unpacks the legacy blocksCompressed layout: length values of bitLength bits each, stored back to
 * back in a byte array. Value i takes bits i * bitLength up to (i + 1) * bitLength, counting from
 * the lowest bit of byte 0, so a value may span a byte boundary.
 */
public final class LegacyPackedIntegerArray {
    private LegacyPackedIntegerArray() {
    }

    /**
     * A bit length of 0 gives all zeros. For example, bitLength 3 over the bytes 0xD1 0x01 gives
     * 1, 2, 7 (bits 001, 010, 111 read from the low end).
     */
    public static int[] unpackValues(byte[] bytes, byte bitLength, int length) throws LegacyStructureLoadException {
        int bits = bitLength;
        if (bits < 0 || bits > 32) {
            throw new LegacyStructureLoadException("Invalid packed bit length " + bits);
        }
        if (length < 0) {
            throw new LegacyStructureLoadException("Invalid packed value count " + length);
        }
        long requiredBits = (long) bits * length;
        if (requiredBits > (long) bytes.length * Byte.SIZE) {
            throw new LegacyStructureLoadException("Packed data holds " + bytes.length + " bytes, " + length
                    + " values of " + bits + " bits need " + ((requiredBits + 7) / 8));
        }

        int[] values = new int[length];
        long bitIndex = 0;
        for (int i = 0; i < length; i++) {
            long value = 0;
            for (int bit = 0; bit < bits; bit++, bitIndex++) {
                int b = bytes[(int) (bitIndex >>> 3)] & 0xFF;
                if ((b >>> (bitIndex & 7) & 1) != 0) {
                    value |= 1L << bit;
                }
            }
            values[i] = (int) value;
        }
        return values;
    }
}

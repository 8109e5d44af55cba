/*
 * Converts between ints and 2- or 4-byte arrays, mostly big-endian with index 0 as the most
 * significant byte, and computes a 16-bit CRC over a byte array; every method is static and keeps
 * no state.
 */
package io.elvador.flirgwapp.util;

public class ByteUtil {
    public final static int CRC16 = 0x8005;

    public static int twoBytes2SignedInt(byte[] b) {
        // Reads a little-endian signed 16-bit value with b[1] as the high byte; the addition binds
        // before the shift, so the sum is shifted right 16 with sign extension, e.g. {0xFE, 0xFF}
        // gives 0xFFFE0000 >> 16 = -2.
        return ((b[1] & 0xFF) << 24) + ((b[0] & 0xFF) << 16) >> 16;
    }

    public static int toIntFrom2bytesB(byte[] b) {
        int n = 0;
        for (int i = 0; i < 2; i++) {
            n += (b[1 - i] & 0xFF) << (8 * i);
        }
        return n;
    }

    public static int toIntFrom4bytesB(byte[] b) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n += (b[3 - i] & 0xFF) << (8 * i);
        }
        return n;
    }

    public static byte[] intTo2Bytes(int value)
    {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value / 256);
        bytes[1] = (byte) (value % 256);
        return bytes;
    }

    public static byte[] intTo2BytesB(int value) {
        byte[] r = new byte[2];
        for (int n = 0; n < 2; n++)
            r[1 - n] = (byte) (value >> (n * 8));
        return r;
    }

    public static byte[] intTo4BytesB(int value) {
        byte[] r = new byte[4];
        for (int n = 0; n < 4; n++)
            r[3 - n] = (byte) (value >> (n * 8));
        return r;
    }

    /**
     * Shifts each data bit, most significant first, into a 16-bit register that starts at 0, and
     * XORs the polynomial in whenever the bit pushed out of the top was 1; an empty array returns
     * 0.
     */
    public static int genCrc16(byte[] data) {
        int len = data.length;
        int crc = 0x0;
        int ix = 0, jx = 0;
        if (len == 0) return 0;
        while (len > 0) {
            int c = data[ix] & 0xff;
            boolean isTop = (crc >> 15) != 0;
            crc = crc << 1 & 0xffff;
            crc |= ((c >> (7 - jx)) & 1);
            jx++;
            if (jx > 7) {
                len--;
                jx = 0;
                ix++;
            }

            if (isTop) {
                crc = crc ^ CRC16;
                crc = crc & 0xffff;
            }
        }
        return crc;
    }
}

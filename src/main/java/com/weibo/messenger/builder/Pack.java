/*
 * Static helpers that turn numbers and strings into byte arrays for packet building, writing
 * numbers low byte first after a range check.
 */
package com.weibo.messenger.builder;

import java.io.UnsupportedEncodingException;

public class Pack {

    public static final String ENCODE_UTF_8 = "UTF8";
    public static final String ENCODE_UTF_16LE = "UTF-16LE";

    /**
     * 低字节在前
     */
    public static byte[] packInt32To16Bit(Integer int32) {
        // Out-of-range input throws RuntimeException; 0x1234 becomes {0x34, 0x12}, and a null
        // Integer throws NullPointerException when unboxed.
        if ((int32 > 65535) || (int32 < 0)) {
            throw new RuntimeException("packInt32To16Bit(): input not in 0 ~ 65535");
        }
        return new byte[]{(byte) (int32 & 0xFF),
                (byte) ((int32 >>> 8) & 0xFF)};
    }

    /**
     * 低字节在前
     */
    public static byte[] packLong64To64Bit(long int64) {
        // Negative values throw; bytes go out low first, so 1 becomes 01 followed by seven 00
        // bytes.
        if ((int64 > Long.MAX_VALUE) || (int64 < 0)) {
            throw new RuntimeException("packLong64To64Bit(): input not in 0 ~ " +
                    Long.MAX_VALUE + ": " + int64);
        }
        byte[] b = new byte[8];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((int64 >>> (i * 8)) & 0xFF);
        }
        return b;
    }

    /**
     * 低字节在前
     */
    public static byte[] packLong32To32Bit(long int32) {
        // Accepts the unsigned 32-bit range 0 to 4294967295; 0x01020304 becomes {04, 03, 02, 01}.
        if ((int32 > 4294967295L) || (int32 < 0)) {
            throw new RuntimeException("packInt32To32Bit(): input not in 0 ~ 4294967295");
        }

        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((int32 >>> (i * 8)) & 0xFF);
        }
        return b;
    }

    public static byte[] packUTF8String(String str) {
        byte[] result = null;
        // Null input returns null, not an empty array.
        if (str != null) {
            try {
                result = str.getBytes(ENCODE_UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static byte[] packString(String str) {
        byte[] result = null;
        if (str != null) {
            try {
                // UTF-16LE gives two bytes per BMP character, low byte first: "A" becomes {0x41,
                // 0x00}.
                result = str.getBytes(ENCODE_UTF_16LE);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static byte[] packInt32To8Bit(Integer int32) {
        // One byte for 0 to 255; anything else throws.
        if ((int32 > 255) || (int32 < 0)) {
            throw new RuntimeException("packInt32To8Bit(): input not in 0 ~ 255");
        }
        return new byte[]{(byte) (int32 & 0xFF)};
    }
}

package com.alnolix.lar.larlib;

import java.nio.charset.StandardCharsets;

/** Conversions between bytes, hex text and plain text. */
public final class BytesUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BytesUtil() {
    }

    /** Upper-case hex of the bytes. */
    public static String bytes2HexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    public static String fromBytes(byte[] bytes) {
        return bytes2HexString(bytes);
    }

    /** The bytes of a hex text; throws on an odd length or a character that is not hex. */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) throw new IllegalArgumentException("not hex: " + hex);
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /** The bytes of a text. */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}

package io.github.calronex.common.utils;

public final class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * 字节数组转十六进制字符串, 用于日志
     */
    public static String getHexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }
}

/*
 * Renders bytes as a lowercase hex string for log messages, using Netty's hexDump.
 */
package io.github.calronex.common.utils;

import io.netty.buffer.ByteBufUtil;

public final class HexUtils {

    private HexUtils() {
    }

    /**
     * 字节数组转十六进制字符串, 用于日志
     */
    public static String getHexString(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes);
    }
}

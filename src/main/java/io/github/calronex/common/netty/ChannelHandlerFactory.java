/*
 * Supplies pipeline handlers, along with a sort key that BatchChannelHandlerFactory uses to place
 * them; the default key is 0.
 */
package io.github.calronex.common.netty;

import io.netty.channel.ChannelHandler;

/**
 * 通道处理器工厂, 每个通道新建一个处理器
 */
@FunctionalInterface
public interface ChannelHandlerFactory {

    ChannelHandler newInstance();

    /**
     * 在流水线中的次序, 小的在前
     */
    default int order() {
        return 0;
    }

}

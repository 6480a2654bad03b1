/*
 * Splits the stream into frames of type byte, 4-byte data length, data and 8-byte checksum;
 * lengthAdjustment 8 covers the checksum, so 10 data bytes make a 23-byte frame.
 */
package io.github.calronex.command;

import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class FrameHandler extends LengthFieldBasedFrameDecoder implements ChannelHandlerFactory {

    @Override
    public int order() {
        return -Integer.MAX_VALUE;
    }

    public FrameHandler() {
        super(Integer.MAX_VALUE, 1,4, 8, 0, true);
    }

    @Override
    public ChannelHandler newInstance() {
        return new FrameHandler();
    }
}

/*
 * Combines several handler factories into one whose product is a channel initializer. When a
 * channel registers, the initializer asks every factory for a handler and appends them in sorted
 * order.
 */
package io.github.calronex.common.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 把多个处理器工厂按 order 升序(相同则按给出的次序)装入通道流水线
 */
public class BatchChannelHandlerFactory implements ChannelHandlerFactory {

    private final List<ChannelHandlerFactory> factories;

    public BatchChannelHandlerFactory(ChannelHandlerFactory... factories) {
        this.factories = new ArrayList<>(Arrays.asList(factories));
        // List.sort is stable, so factories with equal order keep the order they were passed in.
        // For example, orders 0, -1, 0 for A, B, C give the pipeline B, A, C.
        this.factories.sort(Comparator.comparingInt(ChannelHandlerFactory::order));
    }

    @Override
    public ChannelHandler newInstance() {
        return new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                for (ChannelHandlerFactory factory : factories) {
                    channel.pipeline().addLast(factory.newInstance());
                }
            }
        };
    }
}

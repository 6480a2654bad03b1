/*
 * Wraps a Netty client bootstrap that connects to one host and port on a one-thread event loop and
 * keeps the last connected channel for writes and status checks. The constructor only configures
 * the bootstrap, and start connects and blocks until it is done. writeAndFlush needs start to have
 * run first, because channel stays null until then. stop shuts down the loop, which also closes
 * the channel.
 */
package io.github.calronex.common.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final String serverId;
    /**
     * A single IO thread serves this client's connection.
     */
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final Bootstrap bootstrap;

    /** 最近一次连接的通道, 断开后仍保留, 向其写入时返回失败的 future */
    private volatile Channel channel;

    /**
     * The factory is asked for a handler only once, here, and the bootstrap installs that same
     * handler on every connect.
     */
    public NettyClient(String serverId, ChannelHandlerFactory factory, String host, int port) {
        this.serverId = serverId;
        this.bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .remoteAddress(host, port)
                .handler(factory.newInstance());
    }

    /**
     * 连接服务器, 连接成功后返回, 失败时抛出异常
     */
    public void start() {
        // syncUninterruptibly rethrows a connect failure, so channel keeps its previous value when
        // connecting fails.
        channel = bootstrap.connect().syncUninterruptibly().channel();
        log.info("客户端{}已连接 {}", serverId, channel.remoteAddress());
    }

    public boolean isConnect() {
        // The volatile is read once, so the null check and isActive both see the same channel.
        Channel current = channel;
        return current != null && current.isActive();
    }

    public String getServerId() {
        return serverId;
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelFuture writeAndFlush(Object msg) {
        // Throws NullPointerException if start has not yet set channel.
        return channel.writeAndFlush(msg);
    }

    public void stop() {
        // shutdownGracefully returns at once, without waiting for the thread to end.
        group.shutdownGracefully();
        log.info("客户端{}已停止", serverId);
    }
}

/*
 * Listens on one port with a Netty server bootstrap and gives each accepted connection the handler
 * made by the factory. start binds and blocks until the port is listening. stop shuts down the one
 * event loop group that serves both accepting and connection IO, so it ends the listener and every
 * connection.
 */
package io.github.calronex.common.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer implements Server {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final String serverId;
    private final int port;
    /**
     * No thread count is given, so Netty picks its default; the same group serves both the accept
     * channel and the child channels.
     */
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory());
    private final ServerBootstrap bootstrap;

    public NettyServer(String serverId, ChannelHandlerFactory factory, int port) {
        this.serverId = serverId;
        this.port = port;
        this.bootstrap = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(factory.newInstance());
    }

    /**
     * 绑定端口, 监听成功后返回, 失败时抛出异常
     */
    @Override
    public void start() {
        // A port already in use surfaces as an exception from syncUninterruptibly; port 0 binds
        // any free port, though the log would still show 0.
        bootstrap.bind(port).syncUninterruptibly();
        log.info("服务{}已启动 端口:{}", serverId, port);
    }

    /**
     * 关闭监听、所有连接和线程
     */
    @Override
    public void stop() {
        group.shutdownGracefully();
        log.info("服务{}已停止 端口:{}", serverId, port);
    }
}

/*
 * Runs the route server as a NettyServer on the given port. Each channel's pipeline is built from
 * a pack codec, a frame handler, a reader-idle handler and a RouteHandler that all share one
 * TerminalMapping.
 */
package io.github.calronex.command.server;

import io.github.calronex.command.FrameHandler;
import io.github.calronex.command.PackCodec;
import io.github.calronex.common.netty.BatchChannelHandlerFactory;
import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.github.calronex.common.netty.NettyServer;
import io.github.calronex.common.netty.Server;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class RouteServer implements Server {

  private final NettyServer nettyServer;

  public RouteServer(final int port, final TerminalMapping terminalMapping) {
    nettyServer = new NettyServer("", factory(terminalMapping), port);
  }

  ChannelHandlerFactory factory(final TerminalMapping terminalMapping) {
    // The suppliers build new handlers for each channel, while a single FrameHandler instance is
    // passed in directly.
    return new BatchChannelHandlerFactory(
        PackCodec::new,
        new FrameHandler(),
        () -> new IdleStateHandler(10, 0, 0, TimeUnit.MINUTES),
        () -> new RouteHandler(terminalMapping));
  }

  @Override
  public void start() {
    nettyServer.start();
  }

  @Override
  public void stop() {
    nettyServer.stop();
  }
}

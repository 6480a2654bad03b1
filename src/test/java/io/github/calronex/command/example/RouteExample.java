package io.github.calronex.command.example;

import io.github.calronex.command.AbstractHandler;
import io.github.calronex.command.Command;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.application.ApplicationClient;
import io.github.calronex.command.server.RouteServer;
import io.github.calronex.command.terminal.TerminalClient;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 示例: 在本机回环上扮演调用方(路由表)和设备, 把每个参数作为一条指令同步下发给第一个参数指定的设备
 */
public class RouteExample {

    public static void main(String[] args) throws Exception {
        // With no arguments, it prints the usage line and starts nothing.
        if (args.length == 0) {
            System.out.println("用法: mvn -q test-compile exec:java -Dexec.args=\"<设备id> <指令>...\"  例如 device-1 hello world");
            return;
        }
        int port;
        // Borrows a free port from the OS and releases it for the server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Only device-1 is routed; any other first argument makes the mapping return null, so no
        // reply text comes back.
        Map<String, String> mapping = Collections.singletonMap("device-1", "terminal-1");
        RouteServer server = new RouteServer(port, mapping::get);
        TerminalClient terminal = new TerminalClient("terminal-1", "127.0.0.1", port);
        ApplicationClient app = new ApplicationClient("app-1", "127.0.0.1", port);
        server.start();
        terminal.start();
        app.start();
        try {
            // Waits until the server has sessions for both clients before routing anything.
            awaitHeartBeats("terminal-1", "app-1");
            // The AtomicReference makes the id set by the loop visible to the write callback,
            // which answers with it.
            AtomicReference<String> waitingCommandId = new AtomicReference<>();
            // 设备 device-1 的替身: 收到指令字节, 像网关那样以大写后的文本回复正在等待的指令
            EmbeddedChannel device = new EmbeddedChannel(DefaultChannelId.newInstance(), new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    ByteBuf buf = (ByteBuf) msg;
                    String reply = buf.toString(StandardCharsets.UTF_8).toUpperCase(Locale.ROOT);
                    buf.release();
                    promise.setSuccess();
                    // The reply is sent from inside the write, so it can reach the server while
                    // sendCmdSync is still waiting.
                    terminal.sendCmdResponse(waitingCommandId.get(), reply);
                }
            });
            terminal.registerChannel("device-1", device);
            // Starts at 1 because args[0] is the device id; with only one argument, no command is
            // sent.
            for (int i = 1; i < args.length; i++) {
                Command command = new Command();
                command.setDeviceId(args[0]);
                // Ids follow argument positions. For example, the args device-1 hello give cmd-1
                // with data hello, which the device answers with HELLO.
                command.setCommandId("cmd-" + i);
                command.setData(args[i].getBytes(StandardCharsets.UTF_8));
                waitingCommandId.set(command.getCommandId());
                // Blocks for up to 5 seconds for the reply.
                DownResult result = app.sendCmdSync(command, 5, TimeUnit.SECONDS);
                System.out.println(result.getCommandId() + " " + result.getDownType() + " " + result.getResponse());
            }
        } finally {
            // Stops the roles in the reverse order of starting them.
            app.stop();
            terminal.stop();
            server.stop();
        }
    }

    /** 轮询, 直到路由服务器按心跳登记了这些客户端, 最多10秒 */
    private static void awaitHeartBeats(String... clientIds) throws InterruptedException {
        // One deadline covers all the ids, so 10 seconds is the total wait, not a per-client
        // limit.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (String clientId : clientIds) {
            // Matches on client id only, whatever the client's type.
            while (AbstractHandler.CHANNEL_SESSION_MAP.values().stream()
                    .noneMatch(session -> clientId.equals(session.getClientId()))) {
                if (System.nanoTime() > deadline) {
                    throw new IllegalStateException("10秒内未连上路由服务器: " + clientId);
                }
                Thread.sleep(20);
            }
        }
    }
}

/*
 * End-to-end test over loopback in which a route server, a terminal client and an application
 * client share a free port. Commands sent by the application must reach a device channel
 * registered on the terminal, and the terminal's reply must come back as a DownResult. The static
 * fixtures start once and are shared by all tests, so devices registered by one test stay for
 * later ones; registering the same device id again replaces the earlier channel. Readiness is
 * judged by polling the server's session map until the heartbeats are recorded. Some tests start
 * their own roles on new ports to check errors, registration and thread shutdown.
 */
package io.github.calronex.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.calronex.command.application.ApplicationClient;
import io.github.calronex.command.server.RouteServer;
import io.github.calronex.command.terminal.TerminalClient;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RouteTest {

    /**
     * Maps device ids to terminal ids for the server. device-offline points at the live terminal,
     * which has no channel for it. device-lost points at a terminal that never connects. Any
     * unlisted id gives null through MAPPING::get.
     */
    private static final Map<String, String> MAPPING = new HashMap<>();
    private static RouteServer server;
    private static TerminalClient terminal;
    private static ApplicationClient app;

    static {
        MAPPING.put("device-1", "terminal-1");
        MAPPING.put("device-offline", "terminal-1");
        MAPPING.put("device-lost", "terminal-gone");
    }

    @BeforeAll
    static void startAll() throws Exception {
        int port = freePort();
        server = new RouteServer(port, MAPPING::get);
        terminal = new TerminalClient("terminal-1", "127.0.0.1", port);
        app = new ApplicationClient("app-1", "127.0.0.1", port);
        // The server starts first, because each client's start blocks on connecting and throws if
        // nothing is listening.
        server.start();
        terminal.start();
        app.start();
        // Waits until the server has recorded both clients from their heartbeats, so the first
        // test does not race the registration.
        await(() -> recorded("terminal-1", ClientType.TERMINAL) && recorded("app-1", ClientType.APPLICATION));
    }

    @AfterAll
    static void stopAll() {
        // Stops the roles in the reverse order of starting them.
        app.stop();
        terminal.stop();
        server.stop();
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for any free loopback port; closing the socket frees that port for
        // the server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the 10-second limit.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever once the deadline has passed while the
            // condition is still false.
            assertTrue(System.nanoTime() < deadline, "10秒内条件未满足");
            Thread.sleep(20);
        }
    }

    /** 路由服务器已按心跳登记该客户端 */
    static boolean recorded(String clientId, ClientType clientType) {
        // Reads the static session map directly, so it sees sessions from every route server
        // running in this JVM, not only the shared one.
        return AbstractHandler.CHANNEL_SESSION_MAP.values().stream()
                .anyMatch(session -> clientId.equals(session.getClientId()) && session.getClientType() == clientType);
    }

    static Command command(String deviceId, String commandId, String data) {
        Command command = new Command();
        command.setDeviceId(deviceId);
        command.setCommandId(commandId);
        command.setData(data.getBytes(StandardCharsets.UTF_8));
        return command;
    }

    /** 设备通道的替身, 记下写给设备的字节 */
    static EmbeddedChannel device(BlockingQueue<byte[]> received) {
        // Without its own id, every EmbeddedChannel would share the same default id, so channels
        // keyed or compared by id could collide.
        return new EmbeddedChannel(DefaultChannelId.newInstance(), new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // Records the bytes, releases the buffer handed over, and completes the promise so
                // the sender sees the write succeed.
                ByteBuf buf = (ByteBuf) msg;
                received.add(ByteBufUtil.getBytes(buf));
                buf.release();
                promise.setSuccess();
            }
        });
    }

    @Test
    void commandReachesDeviceAndReplyReturnsSyncAndAsync() throws Exception {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Registering device-1 here replaces any channel an earlier test left for it.
        terminal.registerChannel("device-1", device(received));

        // The sync call blocks, so it runs on another thread while this thread plays the device
        // and the terminal.
        CompletableFuture<DownResult> sync = CompletableFuture.supplyAsync(
                () -> app.sendCmdSync(command("device-1", "sync-1", "ping"), 5, TimeUnit.SECONDS));
        CompletableFuture<DownResult> async = new CompletableFuture<>();
        // Seeing ping arrive before the async send shows that the sync command is in flight; the
        // device receives only the command's data bytes.
        assertArrayEquals("ping".getBytes(StandardCharsets.UTF_8), received.poll(5, TimeUnit.SECONDS));
        app.sendCmdAsync(command("device-1", "async-1", "pong"), async::complete);
        assertArrayEquals("pong".getBytes(StandardCharsets.UTF_8), received.poll(5, TimeUnit.SECONDS));
        // Exactly two writes reached the device, one per command.
        assertTrue(received.isEmpty());

        // Replies go out in the reverse order of sending, so results must be matched by command
        // id, not by arrival order.
        terminal.sendCmdResponse("async-1", "PONG");
        terminal.sendCmdResponse("sync-1", "PING");
        assertResult(DownType.SUCCESS, "sync-1", "PING", sync.get(5, TimeUnit.SECONDS));
        assertResult(DownType.SUCCESS, "async-1", "PONG", async.get(5, TimeUnit.SECONDS));
    }

    static void assertResult(DownType downType, String commandId, String response, DownResult result) {
        assertEquals(downType, result.getDownType());
        assertEquals(commandId, result.getCommandId());
        assertEquals(response, result.getResponse());
    }

    @Test
    void eachErrorResultReachesTheApplication() throws Exception {
        // An id missing from MAPPING gives DEVICE_OFF_ROUTE. An id mapped to a terminal that never
        // connected gives TERMINAL_OFF_ROUTE. An id mapped to the live terminal but with no device
        // channel gives NOT_ONLINE. None of these results carries a response.
        assertResult(DownType.DEVICE_OFF_ROUTE, "e-1", null,
                app.sendCmdSync(command("device-unknown", "e-1", "x"), 5, TimeUnit.SECONDS));
        assertResult(DownType.TERMINAL_OFF_ROUTE, "e-2", null,
                app.sendCmdSync(command("device-lost", "e-2", "x"), 5, TimeUnit.SECONDS));
        assertResult(DownType.NOT_ONLINE, "e-3", null,
                app.sendCmdSync(command("device-offline", "e-3", "x"), 5, TimeUnit.SECONDS));

        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        terminal.registerChannel("device-1", device(received));
        // Nobody replies to e-4, so the 200 ms wait ends as WAIT_TIMEOUT.
        assertResult(DownType.WAIT_TIMEOUT, "e-4", null,
                app.sendCmdSync(command("device-1", "e-4", "x"), 200, TimeUnit.MILLISECONDS));
        CompletableFuture<DownResult> first = new CompletableFuture<>();
        // While the async e-5 waits for its reply, a second e-5 to device-1 must be answered with
        // DEVICE_BUSY.
        app.sendCmdAsync(command("device-1", "e-5", "x"), first::complete);
        assertResult(DownType.DEVICE_BUSY, "e-5", null,
                app.sendCmdSync(command("device-1", "e-5", "x"), 5, TimeUnit.SECONDS));
        // Waits for the e-4 write and the first e-5 write to reach the device before replying.
        await(() -> received.size() == 2);
        terminal.sendCmdResponse("e-5", "X");
        // The late reply still completes the original async e-5 with SUCCESS.
        assertResult(DownType.SUCCESS, "e-5", "X", first.get(5, TimeUnit.SECONDS));
        // With the interrupt flag set beforehand, sendCmdSync is expected to end with
        // SYSTEM_ERROR.
        Thread.currentThread().interrupt();
        assertResult(DownType.SYSTEM_ERROR, "e-7", null,
                app.sendCmdSync(command("device-1", "e-7", "x"), 5, TimeUnit.SECONDS));

        // A separate server is stopped under its client to produce NET_ERROR. Once the client's
        // channel is inactive, a send must fail without touching the shared fixtures.
        int port = freePort();
        RouteServer lostServer = new RouteServer(port, MAPPING::get);
        ApplicationClient lostApp = new ApplicationClient("app-lost", "127.0.0.1", port);
        lostServer.start();
        lostApp.start();
        await(() -> recorded("app-lost", ClientType.APPLICATION));
        lostServer.stop();
        await(() -> !lostApp.nettyClient.isConnect());
        assertResult(DownType.NET_ERROR, "e-6", null,
                lostApp.sendCmdSync(command("device-1", "e-6", "x"), 5, TimeUnit.SECONDS));
        lostApp.stop();
    }

    @Test
    void registerChannelKeepsOneActiveChannelPerDevice() {
        // start is never called, so port 1 is never used; only the device registration map is
        // exercised.
        TerminalClient gateway = new TerminalClient("terminal-register", "127.0.0.1", 1);
        EmbeddedChannel closed = new EmbeddedChannel(DefaultChannelId.newInstance());
        closed.close();
        // A null channel and a closed channel are both refused, so no device is counted.
        gateway.registerChannel("device-a", null);
        gateway.registerChannel("device-a", closed);
        assertEquals(0, gateway.deviceSize());

        EmbeddedChannel first = new EmbeddedChannel(DefaultChannelId.newInstance());
        EmbeddedChannel second = new EmbeddedChannel(DefaultChannelId.newInstance());
        gateway.registerChannel("device-a", first);
        gateway.registerChannel("device-b", new EmbeddedChannel(DefaultChannelId.newInstance()));
        // A second channel for device-a closes the first one and takes its place, while device-b
        // is unaffected.
        gateway.registerChannel("device-a", second);
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
        assertEquals(2, gateway.deviceSize());
        gateway.unregisterChannel("device-a");
        assertEquals(1, gateway.deviceSize());
        // Stopped even though it never connected, so its event loop thread ends.
        gateway.stop();
    }

    @Test
    void stopEndsEveryThreadOfTheThreeRoles() throws Exception {
        // Snapshot of the threads alive before the test, so only threads started by these three
        // roles are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        int port = freePort();
        RouteServer stopServer = new RouteServer(port, MAPPING::get);
        TerminalClient stopTerminal = new TerminalClient("terminal-stop", "127.0.0.1", port);
        ApplicationClient stopApp = new ApplicationClient("app-stop", "127.0.0.1", port);
        stopServer.start();
        stopTerminal.start();
        stopApp.start();
        await(() -> recorded("terminal-stop", ClientType.TERMINAL) && recorded("app-stop", ClientType.APPLICATION));
        stopApp.stop();
        stopTerminal.stop();
        stopServer.stop();
        // Passes once every new non-daemon thread has ended; shutdownGracefully returns before its
        // threads exit, hence the polling.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && !thread.isDaemon()));
    }
}

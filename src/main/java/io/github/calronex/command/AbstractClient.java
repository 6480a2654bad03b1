/*
 * Base for a client that keeps one Netty connection alive. The constructor builds a NettyClient
 * from the subclass's factory(). start() schedules a task that reconnects when isConnect() is
 * false and then sends a heartbeat carrying the server id and client type. stop() closes the
 * connection and shuts the scheduler down. Subclasses supply factory() and write packs through
 * nettyClient.
 */
package io.github.calronex.command;

import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.github.calronex.common.netty.NettyClient;
import io.github.calronex.common.netty.Server;
import io.github.calronex.common.utils.JsonUtils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient implements Server {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected final ClientType clientType;
    protected final NettyClient nettyClient;
    private final ScheduledExecutorService SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1);

    /**
     * factory() is called here, before the subclass's field initializers run, so an override must
     * not read its own fields directly.
     */
    public AbstractClient(ClientType clientType, String serverId, String host, int port) {
        this.clientType = clientType;
        this.nettyClient = new NettyClient(serverId, factory(), host, port);
    }

    protected abstract ChannelHandlerFactory factory();

    public void start() {
        // 30s发送一次心跳、尝试连接
        SCHEDULED_EXECUTOR.scheduleWithFixedDelay(() -> {
            try {
                if (!nettyClient.isConnect()) {
                    nettyClient.start();
                }
                // 发送心跳
                sendHeartBeat();
            } catch (Exception e) {
                log.error("客户端启动失败", e);
            }
        }, 1, 30, TimeUnit.SECONDS);
    }

    private void sendHeartBeat() {
        HeartBeat heartBeat = new HeartBeat();
        heartBeat.setClientId(this.nettyClient.getServerId());
        heartBeat.setClientType(clientType);
        Pack pack = new Pack();
        pack.setPackType(PackType.PACK_HEARTBEAT);
        pack.setData(JsonUtils.serializeBytes(heartBeat));
        nettyClient.writeAndFlush(pack);
    }

    public void stop() {
        nettyClient.stop();
        SCHEDULED_EXECUTOR.shutdown();
    }

}

/*
 * Sends commands over the client connection and routes replies to callbacks. sendCmdAsync
 * registers a ResultHandler under the command id in RESPONSE_HANDLER_MAP, which every
 * ApplicationHandler from factory() shares. That handler removes and invokes it when a reply
 * arrives; otherwise a write failure or a one-minute timer removes it. sendCmdSync wraps
 * sendCmdAsync and blocks on a Condition of LOCK until the callback stores a result or the timeout
 * passes.
 */
package io.github.calronex.command.application;

import io.github.calronex.command.AbstractClient;
import io.github.calronex.command.ClientType;
import io.github.calronex.command.Command;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.DownType;
import io.github.calronex.command.FrameHandler;
import io.github.calronex.command.Pack;
import io.github.calronex.command.PackCodec;
import io.github.calronex.command.PackType;
import io.github.calronex.common.netty.BatchChannelHandlerFactory;
import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.github.calronex.common.utils.JsonUtils;
import io.netty.util.concurrent.Future;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ApplicationClient extends AbstractClient implements Application {

    private final Map<String, ResultHandler> RESPONSE_HANDLER_MAP = new ConcurrentHashMap<>();

    /**
     * Static, so every ApplicationClient shares it. The caller holds it while sending and releases
     * it in await, and the callback must take it before signalling, so the signal cannot fire
     * before the caller waits.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    public ApplicationClient(String serverId, String host, int port) {
        super(ClientType.APPLICATION, serverId, host, port);
    }

    @Override
    protected ChannelHandlerFactory factory() {
        // The supplier reads RESPONSE_HANDLER_MAP only when invoked, not when factory() runs
        // during the superclass constructor, when the field is still null.
        return new BatchChannelHandlerFactory(
                PackCodec::new,
                new FrameHandler(),
                () -> new ApplicationHandler(RESPONSE_HANDLER_MAP));
    }

    @Override
    public void sendCmdAsync(Command command, ResultHandler resultHandler){
        DownResult result = new DownResult();
        result.setCommandId(command.getCommandId());
        // putIfAbsent allows one pending callback per command id; a duplicate gets DEVICE_BUSY on
        // the caller's thread and nothing is sent.
        if (RESPONSE_HANDLER_MAP.putIfAbsent(result.getCommandId(), resultHandler) != null) {
            log.error("设备忙(前一指令还没有返回),请一分钟之后重试");
            result.setDownType(DownType.DEVICE_BUSY);
            resultHandler.onMsg(result);
            return;
        }
        // The two-argument remove drops only this handler, so a later command reusing the id keeps
        // its own callback; a reply after the minute finds no callback.
        nettyClient.getChannel().eventLoop().schedule(() -> {
            RESPONSE_HANDLER_MAP.remove(command.getCommandId(), resultHandler);
        }, 1, TimeUnit.MINUTES);

        Pack pack = new Pack();
        pack.setPackType(PackType.PACK_CMD_REQUEST);
        pack.setData(JsonUtils.serializeBytes(command));
        log.info("设备标识:{} 指令id:{} 正在发送指令...", command.getDeviceId(), command.getCommandId());
        // On success nothing more happens here; the result arrives later through
        // ApplicationHandler.
        nettyClient.writeAndFlush(pack).addListener((Future<? super Void> future) -> {
            if (future.isSuccess()){
                log.info("设备标识:{} 指令id:{} 指令发送成功...", command.getDeviceId(), command.getCommandId());
            } else {
                log.error("设备标识:{} 指令id:{} 指令发送失败...", command.getDeviceId(), command.getCommandId());
                RESPONSE_HANDLER_MAP.remove(command.getCommandId(), resultHandler);
                result.setDownType(DownType.NET_ERROR);
                resultHandler.onMsg(result);
            }
        });
    }

    @Override
    public DownResult sendCmdSync(Command command, long time, TimeUnit unit) {
        DownResult result = new DownResult();
        result.setCommandId(command.getCommandId());
        SyncTask task = new SyncTask();
        task.setComplete(LOCK.newCondition());
        ResultHandler handler = null;
        try {
            LOCK.lockInterruptibly();
            // If this callback runs on the caller's own thread, as on the DEVICE_BUSY path, the
            // reentrant lock lets it proceed.
            sendCmdAsync(command, handler = (DownResult downResult) -> {
                try {
                    LOCK.lockInterruptibly();
                    task.setResult(downResult);
                    task.getComplete().signal();
                    task.setComplete(null);
                } catch(InterruptedException ie) {
                    ie.printStackTrace();
                    return ;
                } finally{
                    if (LOCK.isHeldByCurrentThread()) {
                        LOCK.unlock();
                    }
                }
            });
            // 回调已执行时 complete 为 null，直接取结果
            if (task.getComplete() != null && !task.getComplete().await(time, unit)) {
                // Timed out: the result holds only the command id and WAIT_TIMEOUT.
                result.setDownType(DownType.WAIT_TIMEOUT);
                log.error("获取回复等待超时，是否超时设置过短");
            } else {
                result = task.getResult();
            }
        } catch (InterruptedException e) {
            result.setDownType(DownType.SYSTEM_ERROR);
            log.error("设备标识:{} 指令id:{} 指令发送失败...", command.getDeviceId(), command.getCommandId(),  e);
        } finally {
            // Removes only this call's handler, so after a timeout a late reply is logged as
            // having no callback, while a handler registered earlier under the same id stays.
            RESPONSE_HANDLER_MAP.remove(command.getCommandId(), handler);
            if (LOCK.isHeldByCurrentThread()) {
                LOCK.unlock();
            }
        }
        return result;
    }

}

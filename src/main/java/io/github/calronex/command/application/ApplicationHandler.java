/*
 * Receives decoded packs and completes pending commands. A response pack is deserialized to a
 * DownResult, and the callback registered under its command id is removed from the shared map and
 * invoked.
 */
package io.github.calronex.command.application;

import io.github.calronex.command.AbstractHandler;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.Pack;
import io.github.calronex.command.PackType;
import io.github.calronex.common.utils.JsonUtils;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public class ApplicationHandler extends AbstractHandler<Pack> {

    private final Map<String, ResultHandler> resultHandlerMap;

    public ApplicationHandler(Map<String, ResultHandler> resultHandlerMap) {
        this.resultHandlerMap = resultHandlerMap;
    }

    @Override
    public void onMsg(ChannelHandlerContext ctx, Pack msg){
        // Other pack types, such as heartbeats, are ignored.
        if (PackType.PACK_CMD_RESPONSE == msg.getPackType()) {
            JsonUtils.deserialize(msg.getData(), DownResult.class).ifPresent((DownResult downResult) -> {
                // remove both finds and unregisters the callback, so a repeated reply for the same
                // id finds none.
                ResultHandler handler = resultHandlerMap.remove(downResult.getCommandId());
                if (handler == null) {
                    log.error("收到指令回复 指令id:{} -> 不存在回调函数", downResult.getCommandId());
                } else {
                    log.info("收到指令回复 指令id:{} -> 调用回调函数", downResult.getCommandId());
                    handler.onMsg(downResult);
                }
            });
        }
    }

}

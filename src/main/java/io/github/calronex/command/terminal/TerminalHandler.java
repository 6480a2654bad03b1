/*
 * Handles packs from the route server on the terminal side. For each command request it looks up
 * the device channel in the shared map and writes the raw command bytes to the device. When the
 * channel is missing or inactive, it drops the entry and replies NOT_ONLINE with the command id,
 * so the route server can return the reply to the requester. Packs of any other type are ignored,
 * and the device's own answer is sent separately through TerminalClient.sendCmdResponse.
 */
package io.github.calronex.command.terminal;

import io.github.calronex.command.AbstractHandler;
import io.github.calronex.command.Command;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.DownType;
import io.github.calronex.command.Pack;
import io.github.calronex.command.PackType;
import io.github.calronex.common.utils.HexUtils;
import io.github.calronex.common.utils.JsonUtils;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;

public class TerminalHandler extends AbstractHandler<Pack> {

  private final Map<String, Channel> deviceChannelMap;

  public TerminalHandler(final Map<String, Channel> deviceChannelMap) {
    this.deviceChannelMap = deviceChannelMap;
  }

  @Override
  public void onMsg(final ChannelHandlerContext ctx, final Pack msg) {
    if (PackType.PACK_CMD_REQUEST == msg.getPackType()) {
      JsonUtils.deserialize(msg.getData(), Command.class)
          .ifPresent(
              command -> {
                String deviceId = command.getDeviceId();
                log.info(
                    "网关收到指令包 设备id:{} 指令id:{} 指令内容:{}",
                    deviceId,
                    command.getCommandId(),
                    HexUtils.getHexString(command.getData()));
                Channel channel = deviceChannelMap.get(deviceId);
                if (null != channel && channel.isActive()) {
                  // writeAndFlush is asynchronous, so the following log line marks when the write
                  // was issued, not when it completed.
                  channel.writeAndFlush(Unpooled.wrappedBuffer(command.getData()));
                  log.info("设备{} 指令发送成功", deviceId);
                } else {
                  log.error("设备{} 通道或者已失效", deviceId);
                  // Removing the dead entry keeps the map, and deviceSize, limited to live
                  // devices.
                  deviceChannelMap.remove(deviceId);
                  DownResult downResult = new DownResult();
                  downResult.setDownType(DownType.NOT_ONLINE);
                  downResult.setCommandId(command.getCommandId());
                  Pack pack = new Pack();
                  pack.setPackType(PackType.PACK_CMD_RESPONSE);
                  pack.setData(JsonUtils.serializeBytes(downResult));
                  // The reply goes back on the route-server connection this pack arrived on, not
                  // to the device.
                  ctx.writeAndFlush(pack);
                }
              });
    }
  }
}

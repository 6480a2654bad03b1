/*
 * Connects to the route server as a TERMINAL client and maps device ids to the devices' own
 * channels. That map is handed to each TerminalHandler the factory creates. Devices registered
 * here can therefore receive forwarded commands, and entries the handler removes disappear here
 * too. Device replies go back to the route server as SUCCESS results through sendCmdResponse.
 */
package io.github.calronex.command.terminal;

import io.github.calronex.command.AbstractClient;
import io.github.calronex.command.ClientType;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.DownType;
import io.github.calronex.command.FrameHandler;
import io.github.calronex.command.Pack;
import io.github.calronex.command.PackCodec;
import io.github.calronex.command.PackType;
import io.github.calronex.common.netty.BatchChannelHandlerFactory;
import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.github.calronex.common.utils.JsonUtils;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TerminalClient extends AbstractClient implements Terminal {

  private final Map<String, Channel> deviceChannelMap = new ConcurrentHashMap<>();

  public TerminalClient(final String serverId, final String host, final int port) {
    super(ClientType.TERMINAL, serverId, host, port);
  }

  @Override
  protected ChannelHandlerFactory factory() {
    return new BatchChannelHandlerFactory(
        PackCodec::new, new FrameHandler(), () -> new TerminalHandler(deviceChannelMap));
  }

  @Override
  public void registerChannel(String deviceId, Channel channel) {
    // A null or inactive channel is rejected without changing the map.
    if (channel == null || !channel.isActive()) {
      log.error("设备{}通道为空或者无效", deviceId);
      return;
    }
    Channel oldChannel = deviceChannelMap.remove(deviceId);
    // Channels are compared by their long id text. Re-registering the same channel just puts it
    // back, while a different previous channel is flushed and closed.
    if (oldChannel != null
        && !channel.id().asLongText().equals(oldChannel.id().asLongText())) {
      log.info("设备{}重复建立连接", deviceId);
      oldChannel.flush();
      oldChannel.close();
    }
    log.info("设备{}注册到终端路由", deviceId);
    deviceChannelMap.put(deviceId, channel);
  }

  @Override
  public void unregisterChannel(String deviceId) {
    // The entry is removed whatever channel it holds.
    deviceChannelMap.remove(deviceId);
  }

  @Override
  public int deviceSize() {
    return deviceChannelMap.size();
  }

  @Override
  public void sendCmdResponse(String commandId, String response) {
    DownResult result = new DownResult();
    // Every reply sent here is marked SUCCESS. Failure results come from TerminalHandler and
    // RouteHandler instead.
    result.setDownType(DownType.SUCCESS);
    result.setCommandId(commandId);
    result.setResponse(response);
    Pack pack = new Pack();
    pack.setPackType(PackType.PACK_CMD_RESPONSE);
    pack.setData(JsonUtils.serializeBytes(result));
    nettyClient.writeAndFlush(pack);
  }
}

/*
 * Relays command traffic between application clients and terminal clients over packs. Heartbeats
 * store each sender's channel in static maps keyed by client id, one map per client type, and
 * record the type and id on the session. A command request from an application is resolved from
 * device id to terminal id through TerminalMapping and forwarded to that terminal's channel. The
 * command id is first mapped to the requesting client id, so the terminal's response pack can be
 * routed back to that client's channel. The maps are static, so every handler instance shares
 * them, and a channel must heartbeat before its requests are forwarded.
 */
package io.github.calronex.command.server;

import io.github.calronex.command.AbstractHandler;
import io.github.calronex.command.ClientType;
import io.github.calronex.command.Command;
import io.github.calronex.command.DownResult;
import io.github.calronex.command.DownType;
import io.github.calronex.command.HeartBeat;
import io.github.calronex.command.Pack;
import io.github.calronex.command.PackType;
import io.github.calronex.command.Session;
import io.github.calronex.common.utils.HexUtils;
import io.github.calronex.common.utils.JsonUtils;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RouteHandler extends AbstractHandler<Pack> {

  /** 终端连接通道 */
  private static final Map<String, Channel> TERMINAL_CHANNEL_MAP = new ConcurrentHashMap<>();

  /** 应用连接通道 */
  private static final Map<String, Channel> APPLICATION_CHANNEL_MAP = new ConcurrentHashMap<>();

  /** 指令请求的客户端id, 指令回复时需要 */
  private static final Map<String, String> COMMAND_CLIENT_MAP = new ConcurrentHashMap<>();

  /** 路由表 */
  private final TerminalMapping terminalMapping;

  public RouteHandler(final TerminalMapping terminalMapping) {
    this.terminalMapping = terminalMapping;
  }

  @Override
  public void onMsg(final ChannelHandlerContext ctx, final Pack msg) {
    // If deserialization yields an empty Optional, the pack is dropped without a reply or log
    // entry.
    switch (msg.getPackType()) {
      case PACK_HEARTBEAT:
        JsonUtils.deserialize(msg.getData(), HeartBeat.class)
            .ifPresent(heartBeat -> dealHeart(ctx.channel(), heartBeat));
        break;
      case PACK_CMD_REQUEST:
        JsonUtils.deserialize(msg.getData(), Command.class)
            .ifPresent(command -> transferCommandRequest(msg, command, ctx));
        break;
      case PACK_CMD_RESPONSE:
        JsonUtils.deserialize(msg.getData(), DownResult.class)
            .ifPresent(downResult -> sendCmdResponse(downResult, msg));
        break;
      default:
        log.error("不能识别的包类型:" + msg.getPackType());
        break;
    }
  }

  /**
   * 处理心跳
   *
   * @param channel 当前通道
   * @param heartBeat 心跳包
   */
  private void dealHeart(final Channel channel, final HeartBeat heartBeat) {
    log.info("收到心跳包 客户端类型:{} 客户端id:{}", heartBeat.getClientType(), heartBeat.getClientId());
    if (heartBeat.getClientType() == ClientType.TERMINAL) {
      Channel oldChannel = TERMINAL_CHANNEL_MAP.get(heartBeat.getClientId());
      // Channels are compared by reference, so repeated heartbeats on the same connection leave
      // the map unchanged, while a reconnect replaces the stale entry.
      if (oldChannel == null || oldChannel != channel) {
        TERMINAL_CHANNEL_MAP.put(heartBeat.getClientId(), channel);
      }
    } else {
      Channel oldChannel = APPLICATION_CHANNEL_MAP.get(heartBeat.getClientId());
      if (oldChannel == null || oldChannel != channel) {
        APPLICATION_CHANNEL_MAP.put(heartBeat.getClientId(), channel);
      }
    }
    // Recording type and id lets channelUnregistered pick the right map, and lets getClientId
    // identify the sender of later command requests.
    getSession().setClientType(heartBeat.getClientType());
    getSession().setClientId(heartBeat.getClientId());
  }

  @Override
  public void channelUnregistered(final ChannelHandlerContext ctx) throws Exception {
    Session session = getSession();
    // The two-argument remove deletes the entry only while the id still maps to this channel. A
    // client that already re-registered on a new channel keeps its entry when the old one
    // unregisters.
    if (session != null && session.getClientId() != null) {
      (session.getClientType() == ClientType.TERMINAL ? TERMINAL_CHANNEL_MAP : APPLICATION_CHANNEL_MAP)
          .remove(session.getClientId(), ctx.channel());
    }
    super.channelUnregistered(ctx);
  }

  /**
   * 转发指令发送请求
   *
   * @param msg 指令请求
   * @param command 指令
   */
  private void transferCommandRequest(
      final Pack msg, final Command command, final ChannelHandlerContext ctx) {
    // Without a client id on the session, for example before any heartbeat, the request is dropped
    // silently.
    getClientId()
        .ifPresent(
            clientId -> {
              log.info(
                  "中转指令发送请求 客户端id:{} 设备id:{} 指令id:{} 指令信息:{}",
                  clientId,
                  command.getDeviceId(),
                  command.getCommandId(),
                  HexUtils.getHexString(command.getData()));
              String terminalId = terminalMapping.getTerminal(command.getDeviceId());
              // The failure reply carries the command id so the requester can match it. The return
              // leaves only the lambda.
              if (terminalId == null) {
                log.error("设备未映射到路由表 客户端id:{} 设备id:{}", clientId, command.getDeviceId());
                DownResult downResult = new DownResult();
                downResult.setCommandId(command.getCommandId());
                downResult.setDownType(DownType.DEVICE_OFF_ROUTE);
                Pack pack = new Pack();
                pack.setPackType(PackType.PACK_CMD_RESPONSE);
                pack.setData(JsonUtils.serializeBytes(downResult));
                ctx.channel().writeAndFlush(pack);
                return;
              }
              Channel channel = TERMINAL_CHANNEL_MAP.get(terminalId);
              // A mapping can exist while the terminal's channel is missing, because heartbeat
              // registration and unregistration are independent of TerminalMapping.
              if (channel == null) { // 通道不存在代表已经断开
                log.error("指令目标网关通道不存在 客户端id:{} 终端id:{}", clientId, terminalId);
                DownResult downResult = new DownResult();
                downResult.setCommandId(command.getCommandId());
                downResult.setDownType(DownType.TERMINAL_OFF_ROUTE);
                Pack pack = new Pack();
                pack.setPackType(PackType.PACK_CMD_RESPONSE);
                pack.setData(JsonUtils.serializeBytes(downResult));
                ctx.channel().writeAndFlush(pack);
              } else {
                // This is recorded before forwarding so a fast response can still find the
                // requester. A later request reusing the same command id overwrites the earlier
                // client.
                COMMAND_CLIENT_MAP.put(command.getCommandId(), clientId);
                // The original request pack is forwarded unchanged, not rebuilt from the parsed
                // command.
                channel.writeAndFlush(msg);
              }
            });
  }

  /**
   * The Optional is empty when there is no session or the session has no client id yet.
   */
  protected Optional<String> getClientId() {
    return Optional.ofNullable(getSession()).map(Session::getClientId);
  }

  /**
   * 发送指令回复
   *
   * @param downResult 指令结果
   */
  private void sendCmdResponse(final DownResult downResult, final Pack msg) {
    log.info("中转指令回复请求 指令id:{} 指令结果:{}", downResult.getCommandId(), downResult.getDownType());
    // Removing the entry means each command id is routed back at most once. A duplicate response
    // falls into the error branch below.
    String clientId = COMMAND_CLIENT_MAP.remove(downResult.getCommandId());
    if (clientId != null) {
      Channel channel = APPLICATION_CHANNEL_MAP.get(clientId);
      if (channel != null) {
        // The terminal's original response pack is relayed as is.
        channel.writeAndFlush(msg);
      } else {
        log.error("指令回复时客户端id已断开 客户端id:{}", clientId);
      }
    } else {
      log.error("未找到对应指令id返回通道 指令id:{}", downResult.getCommandId());
    }
  }

  @Override
  public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
    // Only READER_IDLE closes the connection. Other events are not passed on to the next handler.
    if (evt instanceof IdleStateEvent) {
      IdleStateEvent e = (IdleStateEvent) evt;
      if (e.state() == IdleState.READER_IDLE) {
        log.info("10分钟无通信，路由服务器关闭客户连接");
        ctx.close();
      }
    }
  }
}

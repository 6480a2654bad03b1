/*
 * Tracks device channels by device id and reports command results.
 */
package io.github.calronex.command.terminal;

import io.netty.channel.Channel;

public interface Terminal {

  void registerChannel(String deviceId, Channel channel);

  void unregisterChannel(String deviceId);

  int deviceSize();

  void sendCmdResponse(String commandId, String response);
}

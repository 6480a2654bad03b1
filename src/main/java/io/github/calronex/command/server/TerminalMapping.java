package io.github.calronex.command.server;

/** 终端路由表 */
public interface TerminalMapping {

  /**
   * 通过设备Id获取终端id
   *
   * @param deviceId 设备id
   * @return 终端id
   */
  String getTerminal(String deviceId);
}

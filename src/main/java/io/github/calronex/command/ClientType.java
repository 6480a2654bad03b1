/*
 * Names the two kinds of client that send heartbeats: terminal and application.
 */
package io.github.calronex.command;

/**
 * 客户端类型
 */
public enum ClientType {

    TERMINAL, APPLICATION

}

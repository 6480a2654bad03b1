/*
 * Binds a Netty channel to the client id and client type it announced. The tests look sessions up
 * by these two fields in a shared map of channels.
 */
package io.github.calronex.command;

import io.netty.channel.Channel;

/**
 * 通道会话
 */
public class Session {

    private Channel channel;

    private ClientType clientType;

    private String clientId;

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}

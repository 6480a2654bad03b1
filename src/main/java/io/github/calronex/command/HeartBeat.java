/*
 * Heartbeat body that identifies its sender by client id and by client type, terminal or
 * application.
 */
package io.github.calronex.command;

/**
 * 心跳包
 */
public class HeartBeat {

    /**
     * 客户端id
     */
    private String clientId;

    /**
     * 客户端类型
     */
    private ClientType clientType;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }
}

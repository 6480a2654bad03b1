/*
 * Carries one instruction to send down to a device: the target device id, an id that pairs the
 * instruction with its later reply, and the raw bytes to deliver.
 */
package io.github.calronex.command;

/**
 * 下发指令
 */
public class Command {

    /**
     * 设备id
     */
    private String deviceId;

    /**
     * 指令id
     */
    private String commandId;

    /**
     * 指令内容
     */
    private byte[] data;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the array as given, so later changes the caller makes to it show through here.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}

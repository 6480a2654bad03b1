/*
 * Outcome of one command: built locally by ApplicationClient for busy, network, timeout or
 * interrupt failures, or deserialized from a reply by ApplicationHandler.
 */
package io.github.calronex.command;

/**
 * 下发响应结果
 *
 */
public class DownResult {

    /**
     * 是否下发成功
     */
    private DownType downType;

    /**
     * 指令id
     */
    private String commandId;

    /**
     * 设备回复
     */
    private String response;

    /**
     * True only for SUCCESS; a null downType counts as failure.
     */
    public boolean isSuccess(){
        return DownType.SUCCESS == downType;
    }

    public DownType getDownType() {
        return downType;
    }

    public void setDownType(DownType downType) {
        this.downType = downType;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}

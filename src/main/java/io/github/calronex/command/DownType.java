/*
 * Outcome codes for a command, each with a fixed string from getValue; ApplicationClient sets
 * DEVICE_BUSY, NET_ERROR, WAIT_TIMEOUT and SYSTEM_ERROR itself.
 */
package io.github.calronex.command;

public enum DownType {

    SUCCESS("success"),
    NOT_ONLINE("device.not-online"),
    WAIT_TIMEOUT("time-out"),
    DEVICE_BUSY("device.busy"),
    DEVICE_OFF_ROUTE("device.not-register"),
    TERMINAL_OFF_ROUTE("terminal.not-register"),
    NET_ERROR("terminal.net-error"),
    SYSTEM_ERROR("system.error");

    private final String value;

    DownType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}

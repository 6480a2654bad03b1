/*
 * Pack kinds with their wire byte values 1, 3 and 4.
 */
package io.github.calronex.command;

public enum PackType {

    PACK_HEARTBEAT(1), PACK_CMD_REQUEST(3), PACK_CMD_RESPONSE(4);

    private final int value;

    PackType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over values(); returns null for an unknown value, which PackCodec then drops.
     */
    public static PackType getType(int value) {
        for (PackType packType : PackType.values()) {
            if (packType.getValue() == value) {
                return packType;
            }
        }
        return null;
    }

}

/*
 * Holds one frame's content after decoding or before encoding: the pack type that says how to read
 * the data, and the data bytes.
 */
package io.github.calronex.command;

/**
 * 数据包: 包类型 + 数据
 */
public class Pack {

    private PackType packType;

    private byte[] data;

    public PackType getPackType() {
        return packType;
    }

    public void setPackType(PackType packType) {
        this.packType = packType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

/*
 * Converts Pack objects to and from the wire layout: one type byte, a 4-byte data length, the
 * data, and the data's Adler32 checksum as an 8-byte long. Decoding reads a whole frame without
 * checking readableBytes, so it relies on input already cut into complete frames such as
 * FrameHandler produces. A pack with an unknown type or a wrong checksum is logged and dropped.
 */
package io.github.calronex.command;

import io.github.calronex.common.utils.HexUtils;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackCodec extends ByteToMessageCodec<Pack> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    protected void encode(ChannelHandlerContext ctx, Pack pack, ByteBuf out) {
        // writeByte keeps only the low 8 bits; every PackType value fits.
        out.writeByte(pack.getPackType().getValue());
        out.writeInt(pack.getData().length);
        out.writeBytes(pack.getData());
        Adler32 adler = new Adler32();
        adler.update(pack.getData());
        out.writeLong(adler.getValue());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        if (log.isInfoEnabled()) {
            byte[] show=new byte[buf.readableBytes()];
            // getBytes copies without moving readerIndex, so the reads below still start at the
            // type byte.
            buf.getBytes(buf.readerIndex(), show);
            if (log.isDebugEnabled()) {
                log.debug("完整数据包:{}", HexUtils.getHexString(show));
            }
        }
        Pack pack = new Pack();
        int packByte = buf.readByte();
        PackType packType = PackType.getType(packByte);
        if (packType == null) {
            log.error("收到错误包类型:{}", packByte);
            // Skipping every readable byte keeps the rest of this frame from being decoded as
            // another pack.
            buf.skipBytes(buf.readableBytes());
            return;
        }
        pack.setPackType(packType);

        byte[] data = new byte[buf.readInt()];
        buf.readBytes(data);
        pack.setData(data);

        long crc = buf.readLong();
        Adler32 adler = new Adler32();
        adler.update(pack.getData());
        if (adler.getValue() != crc) {
            log.error("数据校验失败:{}", HexUtils.getHexString(pack.getData()));
        } else {
            out.add(pack);
        }
        if (log.isInfoEnabled()) {
            log.debug("收到数据包 包类型:{} 数据：{}", pack.getPackType(), HexUtils.getHexString(pack.getData()));
        }
    }
}

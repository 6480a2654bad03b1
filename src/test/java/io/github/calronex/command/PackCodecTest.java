/*
 * Tests the frame codec through one embedded channel: a pack is encoded outbound, the bytes are
 * fed back inbound, and the decoded pack must match. The helpers frame and assertReads share that
 * channel, so each step's leftover decoder state carries into the next. assertReads also checks
 * that nothing beyond the expected pack was decoded.
 */
package io.github.calronex.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.calronex.common.netty.BatchChannelHandlerFactory;
import io.github.calronex.common.netty.ChannelHandlerFactory;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PackCodecTest {

    /** 与调用方相同的次序: PackCodec 在前, FrameHandler 在后 */
    private final EmbeddedChannel channel = new EmbeddedChannel(
            new BatchChannelHandlerFactory(new ChannelHandlerFactory[] {PackCodec::new, new FrameHandler()}).newInstance());

    private byte[] frame(PackType packType, byte[] data) {
        Pack pack = new Pack();
        pack.setPackType(packType);
        pack.setData(data);
        channel.writeOutbound(pack);
        // The codec emits one ByteBuf per pack; the buffer is released after its bytes are copied,
        // so no buffer is left unreleased.
        ByteBuf out = channel.readOutbound();
        byte[] bytes = ByteBufUtil.getBytes(out);
        out.release();
        return bytes;
    }

    private void assertReads(PackType packType, byte[] data) {
        Pack pack = channel.readInbound();
        assertEquals(packType, pack.getPackType());
        assertArrayEquals(data, pack.getData());
        assertNull(channel.readInbound());
    }

    @Test
    void packComesBackWholeAlsoInTwoPieces() {
        byte[] data = "{\"deviceId\":\"device-1\"}".getBytes(StandardCharsets.UTF_8);
        byte[] frame = frame(PackType.PACK_CMD_REQUEST, data);
        channel.writeInbound(Unpooled.wrappedBuffer(frame));
        assertReads(PackType.PACK_CMD_REQUEST, data);

        // Seven bytes are less than the whole frame, so the decoder must hold them and emit
        // nothing until the rest arrives.
        channel.writeInbound(Unpooled.wrappedBuffer(frame, 0, 7));
        assertNull(channel.readInbound());
        channel.writeInbound(Unpooled.wrappedBuffer(frame, 7, frame.length - 7));
        assertReads(PackType.PACK_CMD_REQUEST, data);
    }

    @Test
    void badFramesGiveNothingAndTheNextFrameIsRead() {
        byte[] data = "ok".getBytes(StandardCharsets.UTF_8);
        byte[] good = frame(PackType.PACK_CMD_RESPONSE, data);

        byte[] wrongChecksum = good.clone();
        // Bumping only the last byte must cause the whole frame to be dropped without any output.
        wrongChecksum[wrongChecksum.length - 1]++;
        channel.writeInbound(Unpooled.wrappedBuffer(wrongChecksum));
        assertNull(channel.readInbound());

        // 数据里藏着一个空心跳包(1, 长度0, 校验1)和一个长度越界的指令包(3, 长度100)
        byte[] unknown = frame(PackType.PACK_HEARTBEAT, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 100, 4});
        // Overwriting the first byte with 9 gives this frame a type outside the known pack types.
        // The decoder must skip it, including the frame-like bytes inside its data, and still
        // decode the good frame that follows.
        unknown[0] = 9;
        // Putting both arrays in one buffer checks that dropping a bad frame does not also swallow
        // the next frame.
        channel.writeInbound(Unpooled.wrappedBuffer(unknown, good));
        assertReads(PackType.PACK_CMD_RESPONSE, data);
    }
}

/*
 * Base inbound handler that passes each decoded message to onMsg and tracks one Session per
 * channel in a static map shared by every handler instance. Registration stores a Session holding
 * the channel under the channel's long id, unregistration removes it, and getSession looks it up
 * by the id this instance saved.
 */
package io.github.calronex.command;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHandler<I> extends SimpleChannelInboundHandler<I> {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    public static final Map<String, Session> CHANNEL_SESSION_MAP = new ConcurrentHashMap<>();

    /**
     * Set in channelRegistered and null until then, so getSession returns null before
     * registration.
     */
    protected String channelId;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, I msg) throws Exception {
        onMsg(ctx, msg);
    }

    public abstract void onMsg(ChannelHandlerContext ctx, I msg) throws Exception;

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        Session session = getSession();
        ClientType clientType = session.getClientType();
        log.error("通道类型:{} 异常信息:", clientType, cause);
    }

    protected Session getSession(){
        return CHANNEL_SESSION_MAP.get(channelId);
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        channelId = ctx.channel().id().asLongText();
        // containsKey keeps an existing Session if registration repeats for the same id.
        if (!CHANNEL_SESSION_MAP.containsKey(channelId)) {
            Session session = new Session();
            session.setChannel(ctx.channel());
            CHANNEL_SESSION_MAP.put(channelId, session);
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        CHANNEL_SESSION_MAP.remove(ctx.channel().id().asLongText());
        super.channelUnregistered(ctx);
    }

}

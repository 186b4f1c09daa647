/*
 * Netty inbound handler that turns an HTTP upgrade request on /ws into a WebSocket session tied to
 * a user. channelRead parses userId and userType from the query, registers the channel in
 * MessageUtil under the configured system code, then performs the handshake and pushes the user's
 * unread messages fetched from the message service. Later frames are answered for ping and close,
 * a text ping gets a pong, and write or combined idle events close the connection; channelInactive
 * removes the channel from the registry. Because channelRead is overridden, the base class's
 * automatic release and channelRead0 dispatch are bypassed, so the handler releases each message
 * itself.
 */
package dortano.messagebox.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import dortano.messagebox.config.MessageBoxConfig;
import dortano.messagebox.model.LoginUser;
import dortano.messagebox.util.MessageUtil;
import dortano.messagebox.util.TokenUtil;

/**
 * @Description MessageChannelHandler
 */
@Component
public class MessageChannelHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
    private static final Log log = LogFactory.getLog(MessageChannelHandler.class);

    /**
     * Path the upgrade request must start with; it also forms the WebSocket URL given to the
     * handshaker factory.
     */
    private static final String URI = "/ws";

    /**
     * Set during the handshake and reused to answer close frames on this handler instance.
     */
    private WebSocketServerHandshaker handshaker;

    /**
     * Static so it is shared by every handler instance, filled through the Spring setter.
     */
    private static MessageBoxConfig config;

    /**
     * For non-200 statuses the status text is copied into the body, and the temporary buffer is
     * released after writeBytes since the response now holds its own copy. The connection closes
     * after the write unless the request is keep-alive and the status is 200; doHandlerHttpRequest
     * passes 400, so that path always closes.
     */
    private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req, DefaultFullHttpResponse res) {
        // 返回应答给客户端
        if (res.status().code() != 200) {
            ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
            res.content().writeBytes(buf);
            buf.release();
        }
        ChannelFuture f = ctx.channel().writeAndFlush(res);
        if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Parses query parameters by turning ? into ; and splitting on ;. Example:
     * /ws?userId=7&userType=2 becomes /ws;userId=7&userType=2, whose second part yields {userId=7,
     * userType=2}. A pair without = maps to an empty string, a=1=2 keeps only 1, and a bare /ws?
     * gives an empty map because split drops the trailing empty part. Only the text between the
     * first and second separator is read, so a second ? cuts the query off.
     */
    private static Map getUrlParams(String url) {
        String semicolon = ";";
        Map<String, String> map = new HashMap<>(5);
        // 将?替换为;
        url = url.replace("?", semicolon);
        // 如果没有; 说明没有参数，只有地址
        if (!url.contains(semicolon)) {
            return map;
        }
        //参数将;号拆分，取第一位后的数据为地址和参数
        if (url.split(semicolon).length > 1) {
            String[] arr = url.split(semicolon)[1].split("&");
            for (String s : arr) {
                String key = s.split("=")[0];
                String value = s.contains("=") ? s.split("=", -1)[1] : "";
                map.put(key, value);
            }
            return map;

        } else {
            return map;
        }
    }

    @Autowired
    public void setMessageBoxConfig(MessageBoxConfig config) {
        this.config = config;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        log.debug("与客户端建立连接，通道开启！");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        log.debug("与客户端断开连接，通道关闭！");
        // Removing the channel keeps the consumer loop from writing to a closed connection; idle
        // closes below also end up here.
        MessageUtil.removeChannelsById(ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        try {
            log.debug("--------testppp----------");
            log.debug("msg:" + msg.toString());
            if (null != msg && msg instanceof FullHttpRequest) {
                log.debug("msg instanceof FullHttpRequest");
                // 通过url获取websocket标识,userId，userType
                FullHttpRequest request = (FullHttpRequest) msg;
                String uri = request.uri();
                log.debug("uri:" + uri);
                Map<String, String> paramMap = null;
                // Only /ws paths with a query are parsed; anything else gets an empty map and is
                // closed by the next check.
                if (null != uri && uri.startsWith(URI) && uri.contains("?")) {
                    paramMap = getUrlParams(uri);
                } else {
                    paramMap = new HashMap<>();
                }
                log.debug("paramMap:" + paramMap);
                String userType = paramMap.get("userType");
                String userId = paramMap.get("userId");
                log.debug("userType:" + userType + ":userId:" + userId);
                // An empty userType passes this check; Integer.valueOf then throws and the catch
                // closes the channel.
                if (paramMap == null || userId == null || userId.isEmpty() || userType == null) {
                    ctx.close();
                    log.debug("ctx.close()");
                    return;
                } else {
                    try {
                        // Registers the channel before the handshake because doHandlerHttpRequest
                        // looks the user up by channel id to fetch unread messages; a non-numeric
                        // userType throws NumberFormatException and closes the connection.
                        MessageUtil.putUserChannel(config.getSysCode(), Integer.valueOf(userType), userId, ctx.channel());
                    } catch (Exception e) {
                        log.debug("MessageUtil.putUserChannel error:" + e);
                        ctx.close();
                        e.printStackTrace();
                        return;
                    }
                    // Strips the query so later checks and the handshake see the bare /ws path.
                    request.setUri(URI);
                }

                // websocket握手
                doHandlerHttpRequest(ctx, request);
            } else if (msg instanceof WebSocketFrame) { // 如果是websocket数据，则进行相应的处理
                log.debug("msg instanceof WebSocketFrame");
                doHandlerWebSocketFrame(ctx, (WebSocketFrame) msg);
            }
        } finally {
            // Release runs after the handshake and frame handling, so code there that keeps a
            // buffer past this point calls retain first.
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, TextWebSocketFrame textWebSocketFrame) {
    }

    /**
     * 唯一的一次http请求，用于创建websocket
     */
    private void doHandlerHttpRequest(ChannelHandlerContext ctx, FullHttpRequest msg) {
        // Rejects requests that failed to decode or lack Upgrade: websocket with a 400; the
        // comparison is case-sensitive, so an Upgrade value of WebSocket is rejected as well.
        log.debug("第一次连接握手:");
        // 要求Upgrade为websocket，过滤掉get/Post
        if (!msg.decoderResult().isSuccess()
                || (!"websocket".equals(msg.headers().get("Upgrade")))) {
            //若不是websocket方式，则创建BAD_REQUEST的req，返回给客户端
            sendHttpResponse(ctx, msg, new DefaultFullHttpResponse(
                    HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
            return;
        }
        String uri = msg.uri();
        if (!uri.startsWith(URI)) {
            ctx.close();
        }
        //兼容支持http 跟https

        // 获取ws地址
        String host = msg.headers().get("Host");
        log.debug("host:" + host + "ws://" + host + URI);
        WebSocketServerHandshakerFactory factory = null;
        if (null != host && host.indexOf("192.168.") > -1) {
            factory = new WebSocketServerHandshakerFactory("ws://" + host + URI, null, false);
        } else {
            factory = new WebSocketServerHandshakerFactory("wss://" + host + URI, null, false);
        }

        // 通过它构造握手响应消息返回给客户端
        handshaker = factory.newHandshaker(msg);
        if (handshaker == null) {
            // 没有握手
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
        } else {
            // 握手
            handshaker.handshake(ctx.channel(), msg);

            log.debug("第一次连接握手ok:");
            //连接成功后向客户端推送该用户相关的未读消息
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

                // Finds the user registered in channelRead; the query uses that user's system
                // code, type and id.
                LoginUser loginUser = MessageUtil.getUserByChannelId(ctx.channel().id());

                HttpGet get = new HttpGet(config.getBusiAddress() + "queryUnReadMessageListWhenLogin?consumerPlatformType=" + loginUser.getSysCode()
                        + "&consumerOperateType=" + loginUser.getUserType() + "&consumerOperateCode=" + loginUser.getUserId());
                get.setHeader("Authorization", "bearer " + TokenUtil.getAccessToken());
                // This call blocks inside the handler, so later events for this channel wait until
                // the message service answers.
                HttpResponse resultRep = httpclient.execute(get);
                int statusCode = resultRep.getStatusLine().getStatusCode();
                log.debug(resultRep);
                // The whole response object is wrapped in a one-element array, matching the frame
                // shape the consumer thread sends; a non-200 answer sends nothing, and exceptions
                // are only logged with the connection left open.
                if (statusCode == 200) {
                    JSONArray array = new JSONArray();
                    JSONObject obj = JSONObject.parseObject(EntityUtils.toString(resultRep.getEntity()));
                    array.add(obj);
                    ctx.channel().writeAndFlush(new TextWebSocketFrame(array.toJSONString()));
                }

            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 自定义websocket消息类型
     */
    private void doHandlerWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame msg) {
        log.debug("websocket消息处理:");
        // retain offsets the release in channelRead's finally block, since the handshaker writes
        // this frame back after this method returns.
        if (msg instanceof CloseWebSocketFrame) {
            //关闭控制帧
            handshaker.close(ctx.channel(), (CloseWebSocketFrame) msg.retain());
            return;
        }
        if (msg instanceof PingWebSocketFrame) {
            //ping控制帧
            PongWebSocketFrame pong = new PongWebSocketFrame(msg.content().retain());
            ctx.channel().writeAndFlush(pong);
            return;
        }
        if (msg instanceof PongWebSocketFrame) {
            //pong控制帧
            return;
        }
        // Binary and continuation frames throw; the exception leaves channelRead after the message
        // is released and goes to the pipeline's exception handling.
        if (!(msg instanceof TextWebSocketFrame)) {
            //目前只支持文本帧处理
            throw new UnsupportedOperationException("不支持二进制");
        }
        if (msg instanceof TextWebSocketFrame) {
            //客户端和服务端 心跳处理
            String pingStr = "ping";
            String text = ((TextWebSocketFrame) msg).text();
            // A text frame reading exactly ping is answered with a pong frame carrying those
            // bytes; any other text is only logged.
            if (pingStr.equals(text)) {
                //pong控制帧
                PongWebSocketFrame pong = new PongWebSocketFrame(msg.content().retain());
                ctx.channel().writeAndFlush(pong);
            }

        }
        log.debug("websocket消息处理ok:" + ctx.toString() + "msg:" + msg.toString());

    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        log.debug("--------userEventTriggered----------");
        // Only idle-state events are acted on; events of any other type are not forwarded to later
        // handlers.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent stateEvent = (IdleStateEvent) evt;
            log.debug("--------stateEvent.state()----------" + stateEvent.state());
            switch (stateEvent.state()) {
                // Read inactivity alone keeps the connection; write or combined inactivity closes
                // it, which triggers channelInactive and unregisters the channel.
                case READER_IDLE://用户读事件
                    break;
                case WRITER_IDLE://用户写事件
                    ctx.close();
                    break;
                case ALL_IDLE://读写事件
                    ctx.close();

                    break;
            }
        }
    }
}

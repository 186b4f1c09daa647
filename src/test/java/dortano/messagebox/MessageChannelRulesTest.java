package dortano.messagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import dortano.messagebox.handler.MessageChannelHandler;
import dortano.messagebox.model.LoginUser;
import dortano.messagebox.util.MessageUtil;

class MessageChannelRulesTest {

    @Test
    void writerOrAllIdleClosesTheChannelReaderIdleKeepsIt() {
        EmbeddedChannel writerIdle = new EmbeddedChannel(new MessageChannelHandler());
        writerIdle.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
        assertFalse(writerIdle.isOpen());

        EmbeddedChannel allIdle = new EmbeddedChannel(new MessageChannelHandler());
        allIdle.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        assertFalse(allIdle.isOpen());

        EmbeddedChannel readerIdle = new EmbeddedChannel(new MessageChannelHandler());
        readerIdle.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
        assertTrue(readerIdle.isOpen());
    }

    @Test
    void userStaysWhileAnyOfItsChannelsIsOpen() throws Exception {
        EmbeddedChannel first = new EmbeddedChannel(DefaultChannelId.newInstance(), new MessageChannelHandler());
        EmbeddedChannel second = new EmbeddedChannel(DefaultChannelId.newInstance(), new MessageChannelHandler());
        MessageUtil.putUserChannel("ERP", 3, "u-two", first);
        MessageUtil.putUserChannel("ERP", 3, "u-two", second);
        MessageUtil.putUserChannel("ERP", 3, "u-two", second);
        LoginUser user = MessageUtil.getUserById("ERP", "3", "u-two");
        assertEquals(2, user.getChannels().size());
        assertSame(user, MessageUtil.getUserByChannelId(second.id()));

        first.close();
        assertSame(user, MessageUtil.getUserById("ERP", "3", "u-two"));
        assertEquals(1, user.getChannels().size());
        second.close();
        assertNull(MessageUtil.getUserById("ERP", "3", "u-two"));
        assertNull(MessageUtil.getUserByChannelId(second.id()));
    }

    @Test
    void firstConnectionsOfOneUserAtTheSameTimeShareOneUser() throws Exception {
        int users = 2000;
        EmbeddedChannel[][] channels = new EmbeddedChannel[2][users];
        for (int i = 0; i < users; i++) {
            channels[0][i] = new EmbeddedChannel(DefaultChannelId.newInstance());
            channels[1][i] = new EmbeddedChannel(DefaultChannelId.newInstance());
        }
        CountDownLatch start = new CountDownLatch(1);
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            EmbeddedChannel[] own = channels[t];
            threads[t] = new Thread(() -> {
                try {
                    start.await();
                    for (int i = 0; i < users; i++) {
                        MessageUtil.putUserChannel("ERP", 4, "u-race-" + i, own[i]);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            threads[t].start();
        }
        start.countDown();
        threads[0].join();
        threads[1].join();
        for (int i = 0; i < users; i++) {
            LoginUser user = MessageUtil.getUserById("ERP", "4", "u-race-" + i);
            assertEquals(2, user.getChannels().size(), "u-race-" + i);
            assertSame(user, MessageUtil.getUserByChannelId(channels[0][i].id()));
            assertSame(user, MessageUtil.getUserByChannelId(channels[1][i].id()));
        }
    }

    @Test
    void readRequestsAndFramesAreReleased() {
        EmbeddedChannel channel = new EmbeddedChannel(new MessageChannelHandler());
        TextWebSocketFrame text = new TextWebSocketFrame("hello");
        channel.writeInbound(text);
        assertEquals(0, text.refCnt());
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/ws?userType=1");
        channel.writeInbound(request);
        assertEquals(0, request.refCnt());
    }
}

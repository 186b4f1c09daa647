package dortano.messagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.DefaultChannelId;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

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
}

/*
 * Runs a background polling loop that pulls pending messages for this platform from the message
 * service, asks the service to mark them consumed, and writes each one to every WebSocket channel
 * its target user has registered in MessageUtil. The thread is started from a static initializer
 * when the class loads, as an instance separate from the Spring-created bean, and reads
 * configuration through a static field that Spring fills via the setter. Each cycle opens a fresh
 * HTTP client, sleeps seven seconds after an empty or handled batch, and sixty seconds after a
 * non-200 fetch or any thrown error.
 */
package dortano.messagebox.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import dortano.messagebox.config.MessageBoxConfig;
import dortano.messagebox.model.LoginUser;
import dortano.messagebox.model.MessageBusi;
import dortano.messagebox.util.MessageUtil;
import dortano.messagebox.util.TokenUtil;

/**
 * 消费线程：轮询拉取待消费消息，标记为已消费后推送给在线用户的通道
 */
@Component
public class CusumerThreads extends Thread {

    private static final Log log = LogFactory.getLog(CusumerThreads.class);

    /**
     * Static so the thread started at class load, which Spring does not inject, sees the value set
     * through the bean's setter.
     */
    private static MessageBoxConfig config;

    static {
        // Starts at class initialization, possibly before the setter has run; a null config then
        // throws inside the loop, which is caught and retried after sixty seconds.
        new CusumerThreads().start();
    }

    @Autowired
    public void setMessageBoxConfig(MessageBoxConfig config) {
        this.config = config;
    }

    @SuppressWarnings("static-access")
    @Override
    public void run() {
        log.info("消息盒子消费线程名称：" + this.getName() + "开始运行。。。。。。。。。。");
        while (true) {
            // Try-with-resources closes the client at the end of every iteration, including the
            // early continue paths.
            try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
                // Always asks for page 1 with state=1, the state MessageProducerHandler sets on
                // send, so each poll returns at most 100 messages in that state for this platform.
                HttpGet get = new HttpGet(config.getBusiAddress() + "list?consumerPlatformType=" + config.getSysCode() + "&state=1&page=1&limit=100");
                get.setHeader("Authorization", "bearer " + TokenUtil.getAccessToken());
                HttpResponse resultRep = httpclient.execute(get);
                int statusCode = resultRep.getStatusLine().getStatusCode();
                List<MessageBusi> messages = null;
                if (statusCode == 200) {
                    String resultString = EntityUtils.toString(resultRep.getEntity());

                    JSONObject jsonObject = JSONObject.parseObject(resultString);
                    // getIntValue yields 0 when count is absent, so a reply without it is treated
                    // as an empty queue.
                    int total = jsonObject.getIntValue("count");
                    if (total == 0) {
                        Thread.sleep(7000);
                        continue;
                    } else {
                        JSONArray array = jsonObject.getJSONArray("data");
                        messages = array.toJavaList(MessageBusi.class);
                    }
                } else {
                    try {
                        Thread.sleep(60000);
                        continue;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                log.info("消息盒子线程名称：" + Thread.currentThread().getName() + ": 收到消息!");
                StringBuffer tempIds = new StringBuffer();
                for (MessageBusi message : messages) {
                    tempIds.append(message.getId());
                    tempIds.append(",");
                }
                // Drops the trailing comma: ids 5, 8 and 9 build 5,8,9, which becomes 5,8,9. This
                // relies on data holding at least one message whenever count is non-zero.
                tempIds.deleteCharAt(tempIds.length()-1);
                // Marking happens before the push; a non-200 answer is only logged and the batch
                // is still delivered below.
                HttpPost post = new HttpPost(config.getBusiAddress() + "consumeMessage?ids=" + tempIds);
                post.setHeader("Authorization", "bearer " + TokenUtil.getAccessToken());
                resultRep = httpclient.execute(post);
                statusCode = resultRep.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    log.info("更新消息消费状态成功");
                } else {
                    log.error("更新消息消费状态失败(非重要)");
                }
                // Each message goes out as its own one-element JSON array, the same shape the
                // login push in MessageChannelHandler sends; users with no registered channel are
                // skipped and the message is not kept for them here.
                for (MessageBusi message : messages) {
                    LoginUser user = MessageUtil.getUserById(message.getConsumerPlatformType(), message.getConsumerOperateType(), message.getConsumerOperateCode());
                    JSONArray array = new JSONArray();
                    JSONObject obj = (JSONObject) JSON.toJSON(message);
                    array.add(obj);
                    if (user != null && user.hasChannels()) {
                        for (Channel channel : user.getChannels()) {
                            channel.writeAndFlush(new TextWebSocketFrame(array.toJSONString()));
                        }
                    }
                }
                Thread.sleep(7000);
            } catch (Throwable e) {
                log.error("::::" + e.toString(), e);
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

}

/*
 * Submits a business message to the message service: sendMessage fills in state, send time,
 * producer platform and a routing tag, posts the message as JSON to the save endpoint with a
 * bearer token, and reports the outcome as a MessageResult instead of throwing. Configuration
 * reaches the static method through a static field filled by the Spring setter.
 */
package dortano.messagebox.handler;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import dortano.messagebox.config.MessageBoxConfig;
import dortano.messagebox.model.MessageBusi;
import dortano.messagebox.model.MessageResult;
import dortano.messagebox.util.TokenUtil;

/**
 * @Description MessageProducerHandler
 */
@Component
public class MessageProducerHandler {
    private static final Log log = LogFactory.getLog(MessageProducerHandler.class);

    /**
     * If sendMessage runs before Spring calls the setter, the null dereference is caught and
     * returned as a failed result.
     */
    private static MessageBoxConfig config;

    /**
     *
     * @功能描术 发送消息方法，补全状态、发送时间、生产平台与标签后提交到消息服务保存
     * @param messageBusi 业务相关信息
     * @param propertyMap 未使用
     * @return 执行结果
     */
    public static MessageResult sendMessage(MessageBusi messageBusi, HashMap<String, String> propertyMap) {
        try {
            // State 1 is the state CusumerThreads polls for, so a saved message becomes eligible
            // for delivery.
            messageBusi.setState(1);
            messageBusi.setSendTime(new Date());
            // A producer platform set by the caller is kept; only null or empty values fall back
            // to this system's code.
            if(StringUtils.isEmpty(messageBusi.getProducerPlatformType())){
                messageBusi.setProducerPlatformType(config.getSysCode());
            }
            // Tag format is consumerPlatformType-consumerOperateType-consumerOperateCode-tag, e.g.
            // ERP, 2 and u1 give ERP-2-u1-tag; GBK URL encoding leaves letters, digits and -
            // unchanged and turns other characters into %XX bytes.
            StringBuffer tagName = new StringBuffer();
            tagName.append(messageBusi.getConsumerPlatformType());
            tagName.append("-");
            tagName.append(messageBusi.getConsumerOperateType());
            tagName.append("-");
            tagName.append(messageBusi.getConsumerOperateCode());
            tagName.append("-tag");
            messageBusi.setTags(URLEncoder.encode(tagName.toString(),"GBK"));
            HttpPost post = new HttpPost(config.getBusiAddress() + "save");
            post.setHeader("Authorization", "bearer " + TokenUtil.getAccessToken());
            CloseableHttpClient httpclient = HttpClients.createDefault();
            StringEntity stringEntity = new StringEntity(JSONObject.toJSONString(messageBusi), ContentType.APPLICATION_JSON);
            post.setEntity(stringEntity);
            // The client is created outside the try but closed by this resource clause; a non-200
            // status returns the status line as the failure text.
            try (httpclient) {
                HttpResponse resultRep = httpclient.execute(post);
                int statusCode = resultRep.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    log.info("新增消息成功");
                } else {
                    return MessageResult.failed("新增消息失败:" + resultRep.getStatusLine());
                }
            } catch (Exception e) {
                log.error(e.toString());
                return MessageResult.failed(e.toString());
            }
        } catch (Exception e) {
            log.error(e);
            return MessageResult.failed(e.toString());
        }
        // Reached only after a 200 answer; every other path has already returned a failure.
        return MessageResult.succeed("执行成功");
    }

    @Autowired
    public void setMessageBoxConfig(MessageBoxConfig config) {
        this.config = config;
    }
}

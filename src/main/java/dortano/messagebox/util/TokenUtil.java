/*
 * Fetches an access token by sending an empty POST to the configured URL, URL-decoded as UTF-8,
 * and reading "access_token" from the JSON body of a 200 response. Spring puts MessageBoxConfig
 * into a static field through the setter, so getAccessToken needs that injection to have happened
 * first; with config still null the call throws.
 */
package dortano.messagebox.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import dortano.messagebox.config.MessageBoxConfig;

/**
 *
 * 获取token接口
 *
 */
@Component
public class TokenUtil {
    private static final Log log = LogFactory.getLog(TokenUtil.class);
    private static MessageBoxConfig config;

    /**
     * 获取token 字符串
     *
     * @return
     */
    public static String getAccessToken() {
        String url= null;
        try {
            // Decoding turns escapes such as "%3A" into ":"; if it failed, url would stay null.
            url = URLDecoder.decode(config.getAccessTokenUrl() , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpPost post = new HttpPost(url);
        // A new client is created on every call and closed once the call is done.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        // Stays "" when the status is not 200 or an IOException occurs, so callers get "" rather
        // than an exception.
        String access_token = "";
        HttpResponse resultRep = null;
        // try-with-resources on an existing variable closes the client when the block ends, even
        // after an IOException.
        try (httpclient) {
            resultRep = httpclient.execute(post);
            int statusCode = resultRep.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                JSONObject json = JSONObject.parseObject(EntityUtils.toString(resultRep.getEntity()));
                // getString returns null when the JSON has no "access_token" key, so a 200
                // response can still yield null.
                access_token = json.getString("access_token");
            }
        } catch (IOException e) {
            log.error(e);
        }
        return access_token;
    }
    @Autowired
    public void setMessageBoxConfig(MessageBoxConfig config ){
        TokenUtil.config = config;
    }

}

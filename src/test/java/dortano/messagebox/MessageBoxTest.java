package dortano.messagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import dortano.messagebox.config.MessageBoxConfig;
import dortano.messagebox.handler.MessageProducerHandler;
import dortano.messagebox.model.MessageBusi;
import dortano.messagebox.model.MessageResult;
import dortano.messagebox.util.MessageUtil;
import dortano.messagebox.util.TokenUtil;

/**
 * The whole program: Spring context, the Netty server on its port, stubs/message_service.py as the
 * message service and token server, and a WebSocket client.
 */
@SpringBootTest
class MessageBoxTest {
    private static final int WS_PORT = freePort();
    private static final int STAND_IN_PORT = freePort();
    private static final String STAND_IN = "http://localhost:" + STAND_IN_PORT + "/";
    private static Process standIn;

    @Autowired
    private MessageBoxConfig config;

    @DynamicPropertySource
    static void startStandIn(DynamicPropertyRegistry registry) throws Exception {
        File log = new File("target/stand-in.log");
        standIn = new ProcessBuilder("python3", "stubs/message_service.py", String.valueOf(STAND_IN_PORT))
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("localhost", STAND_IN_PORT)) {
                break;
            } catch (Exception e) {
                assertTrue(System.currentTimeMillis() < deadline && standIn.isAlive(), "stand-in did not start");
                Thread.sleep(100);
            }
        }
        registry.add("message-box.port", () -> WS_PORT);
        registry.add("message-box.busiAddress", () -> STAND_IN);
        registry.add("message-box.accessTokenUrl", () -> URLEncoder.encode(STAND_IN + "oauth/token", StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    void loginReceivesUnreadMessagesFromTheService() throws Exception {
        MessageResult result = MessageProducerHandler.sendMessage(message("u-login", "hello login"), new HashMap<>());
        assertTrue(result.isSuccess(), result.getMessage());

        Client client = Client.connect("/ws?userId=u-login&userType=1");
        JSONArray frame = JSONArray.parseArray(client.texts.poll(10, TimeUnit.SECONDS));
        assertEquals(1, frame.size());
        JSONObject unread = frame.getJSONObject(0);
        assertEquals(1, unread.getIntValue("count"));
        assertEquals("hello login", unread.getJSONArray("data").getJSONObject(0).getString("messageBody"));
        assertNotNull(MessageUtil.getUserById("ERP", "1", "u-login"));
        client.socket.abort();
    }

    @Test
    void badHandshakesAreRefused() throws Exception {
        assertTrue(Client.connect("/ws?userType=1").failed, "handshake without userId went through");

        HttpResponse<String> plainGet = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + WS_PORT + "/ws?userId=u-get&userType=1")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, plainGet.statusCode());
    }

    @Test
    void heartbeatIsAnsweredAndCloseForgetsTheUser() throws Exception {
        Client client = Client.connect("/ws?userId=u-beat&userType=2");
        client.texts.poll(10, TimeUnit.SECONDS);
        client.socket.sendText("ping", true);
        assertNotNull(client.pongs.poll(10, TimeUnit.SECONDS), "no pong for text ping");
        client.socket.sendPing(ByteBuffer.wrap(new byte[] {1}));
        assertNotNull(client.pongs.poll(10, TimeUnit.SECONDS), "no pong for ping frame");
        assertNotNull(MessageUtil.getUserById("ERP", "2", "u-beat"));

        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
        assertTrue(client.closed.get(10, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        while (MessageUtil.getUserById("ERP", "2", "u-beat") != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNull(MessageUtil.getUserById("ERP", "2", "u-beat"));
    }

    @Test
    void consumerPushesNewMessagesAndMarksThemConsumed() throws Exception {
        Client client = Client.connect("/ws?userId=u-push&userType=1");
        client.texts.poll(10, TimeUnit.SECONDS);
        assertTrue(MessageProducerHandler.sendMessage(message("u-push", "hello push"), new HashMap<>()).isSuccess());

        // 消费线程每7秒轮询一次，出错后等待60秒
        String text = client.texts.poll(90, TimeUnit.SECONDS);
        assertNotNull(text, "nothing pushed");
        JSONArray frame = JSONArray.parseArray(text);
        assertEquals(1, frame.size());
        assertEquals("hello push", frame.getJSONObject(0).getString("messageBody"));

        HttpResponse<String> consumed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(STAND_IN + "list?consumerPlatformType=ERP&state=2&page=1&limit=100"))
                .header("Authorization", "bearer " + TokenUtil.getAccessToken()).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(consumed.body().contains("hello push"), consumed.body());
        client.socket.abort();
    }

    @Test
    void sendMessageFillsTheMessageAndReportsAnUnreachableOrRefusingService() throws Exception {
        MessageBoxConfig unreachable = new MessageBoxConfig();
        ReflectionTestUtils.setField(unreachable, "sysCode", "ERP");
        ReflectionTestUtils.setField(unreachable, "busiAddress", "http://localhost:" + freePort() + "/");
        MessageProducerHandler producer = new MessageProducerHandler();
        producer.setMessageBoxConfig(unreachable);
        MessageBusi message = message("u-fail", "never stored");
        try {
            MessageResult result = MessageProducerHandler.sendMessage(message, new HashMap<>());
            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().contains("Connect"), result.getMessage());
            ReflectionTestUtils.setField(unreachable, "busiAddress", STAND_IN + "missing/");
            result = MessageProducerHandler.sendMessage(message("u-fail", "not saved"), new HashMap<>());
            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().contains("404"), result.getMessage());
        } finally {
            producer.setMessageBoxConfig(config);
        }
        assertEquals(1, message.getState());
        assertNotNull(message.getSendTime());
        assertEquals("ERP", message.getProducerPlatformType());
        assertEquals("ERP-1-u-fail-tag", message.getTags());
    }

    private static MessageBusi message(String userId, String body) {
        MessageBusi message = new MessageBusi();
        message.setConsumerPlatformType("ERP");
        message.setConsumerOperateType("1");
        message.setConsumerOperateCode(userId);
        message.setMessageBody(body);
        return message;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** WebSocket client that queues what the server sends. */
    private static class Client implements WebSocket.Listener {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<ByteBuffer> pongs = new LinkedBlockingQueue<>();
        final CompletableFuture<Boolean> closed = new CompletableFuture<>();
        final StringBuilder part = new StringBuilder();
        WebSocket socket;
        boolean failed;

        static Client connect(String path) throws Exception {
            Client client = new Client();
            try {
                client.socket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create("ws://localhost:" + WS_PORT + path), client).get(10, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                client.failed = true;
            }
            return client;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                texts.add(part.toString());
                part.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            pongs.add(message);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(true);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.complete(true);
        }
    }
}

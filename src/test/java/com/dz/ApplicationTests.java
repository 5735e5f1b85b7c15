/*
 * Runs the whole application on a random port, with api.url pointed at a MockWebServer, and checks
 * the message flow from end to end. A sync request fetches new messages from the mock's Sync
 * endpoint and formats each one as a JSON line. The lines are then either pushed over the
 * WebSocket session of that wxid or returned in the response body. The mock server is static and
 * shared by every test, so each test enqueues only the responses it uses and takes each recorded
 * request back out.
 */
package com.dz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dz.config.MyWebSocketHandler;
import com.dz.service.MsgService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTests {

    // 协议服务器的 Sync 接口返回两条新消息
    private static final String TWO_MSGS = "{\"Data\":{\"AddMsgs\":["
            + "{\"MsgId\":11,\"MsgType\":1,\"CreateTime\":1700000000,\"FromUserName\":{\"string\":\"wxid_b\"},\"Content\":{\"string\":\"hello\"}},"
            + "{\"MsgId\":12,\"MsgType\":1,\"CreateTime\":1700000001,\"FromUserName\":{\"string\":\"wxid_c\"},\"Content\":{\"string\":\"world\"}}]}}";

    /**
     * It must be static because the static DynamicPropertySource method reads its port before the
     * Spring context starts; getPort starts the server if it is not yet running.
     */
    private static final MockWebServer api = new MockWebServer();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @DynamicPropertySource
    static void apiUrl(DynamicPropertyRegistry registry) {
        // Every call the application makes to the protocol server is answered by a response
        // enqueued here.
        registry.add("api.url", () -> "http://localhost:" + api.getPort());
    }

    @LocalServerPort
    private int port;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MsgService msgService;

    @Test
    void syncMessagePushesToTheClientOfThatWxid() throws Exception {
        // Holds the payloads that arrive on the WebSocket client thread, so the test thread can
        // wait for them with poll timeouts.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Connecting to /ws/wxid_a registers this session under wxid_a; get waits up to 5 seconds
        // for the handshake.
        WebSocketSession session = new StandardWebSocketClient().execute(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }
        }, "ws://localhost:" + port + "/ws/wxid_a").get(5, TimeUnit.SECONDS);

        // The response is enqueued before the post because each sync request uses one mock
        // response.
        api.enqueue(new MockResponse().setBody(TWO_MSGS));
        assertEquals(200, rest.postForEntity("/msg/SyncMessage/wxid_a", null, String.class).getStatusCode().value());
        // Both messages arrive in a single text message, one JSON object per line; if nothing
        // comes within 5 seconds, poll returns null and split throws.
        String[] lines = received.poll(5, TimeUnit.SECONDS).split("\n");
        assertEquals("hello", objectMapper.readTree(lines[0]).get("content").asText());
        assertEquals("world", objectMapper.readTree(lines[1]).get("content").asText());

        // 没有客户端连接的 wxid 也正常应答
        api.enqueue(new MockResponse().setBody(TWO_MSGS));
        // No session is registered for wxid_z, and the request must still succeed.
        assertEquals(200, rest.postForEntity("/msg/SyncMessage/wxid_z", null, String.class).getStatusCode().value());
        // Takes out the two Sync requests made so far, so that later takeRequest calls read their
        // own requests.
        api.takeRequest();
        api.takeRequest();

        // 多个请求同时向同一客户端推送，每条都送达
        String big = "x".repeat(5000);
        Callable<Void> push = () -> {
            MyWebSocketHandler.sendMessage("wxid_a", big);
            return null;
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Runs 200 pushes on 4 threads; get rethrows any exception a send raised, wrapped in
        // ExecutionException, and that fails the test.
        for (Future<Void> pushed : pool.invokeAll(Collections.nCopies(200, push))) {
            pushed.get();
        }
        pool.shutdown();
        // Each of the 200 pushes must arrive whole within 5 seconds.
        for (int i = 0; i < 200; i++) {
            assertEquals(big, received.poll(5, TimeUnit.SECONDS));
        }
        session.close();
    }

    @Test
    void syncMessage1ReturnsTheNewMessages() throws Exception {
        api.enqueue(new MockResponse().setBody(TWO_MSGS));
        // SyncMessage1 returns the formatted lines in the response body.
        ResponseEntity<String> response = rest.postForEntity("/msg/SyncMessage1/wxid_a", null, String.class);

        String[] lines = response.getBody().split("\n");
        assertEquals(2, lines.length);
        JsonNode first = objectMapper.readTree(lines[0]);
        assertEquals("hello", first.get("content").asText());
        assertEquals(11, first.get("msgId").asLong());
        assertEquals(1, first.get("category").asInt());
        assertEquals("wxid_b", first.get("sender").get("id").asText());
        // Only the shape yyyy-MM-dd HH:mm:ss is checked, not the value.
        assertTrue(first.get("timestamp").asText().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("world", objectMapper.readTree(lines[1]).get("content").asText());

        // The application must call the Sync path and send the wxid in a JSON body.
        RecordedRequest request = api.takeRequest();
        assertEquals("/api/Msg/Sync", request.getPath());
        assertEquals("wxid_a", objectMapper.readTree(request.getBody().readUtf8()).get("wxid").asText());
    }

    @Test
    void getMsgAnswersEmptyWhenThereIsNothingToFormat() throws Exception {
        // A server error, a body without Data, and an empty AddMsgs list must each make getMsg
        // return an empty string.
        for (MockResponse response : new MockResponse[]{
                new MockResponse().setResponseCode(500),
                new MockResponse().setBody("{}"),
                new MockResponse().setBody("{\"Data\":{\"AddMsgs\":[]}}")}) {
            api.enqueue(response);
            assertEquals("", msgService.getMsg("wxid_a"));
            api.takeRequest();
        }
    }

    @Test
    void formatMessageFillsMissingFields() throws Exception {
        // A message with only a sender gets placeholder time and content, and its nickname falls
        // back to the sender's wxid.
        JsonNode bare = objectMapper.readTree(msgService.formatMessage(Map.of("FromUserName", Map.of("string", "wxid_b"))));
        assertEquals("Unknown Time", bare.get("timestamp").asText());
        assertEquals("wxid_b", bare.get("sender").get("nickname").asText());
        assertEquals("No Content", bare.get("content").asText());

        // When DisplayName is present, it becomes the nickname.
        JsonNode named = objectMapper.readTree(msgService.formatMessage(Map.of(
                "FromUserName", Map.of("string", "wxid_b"), "DisplayName", Map.of("string", "Bob"))));
        assertEquals("Bob", named.get("sender").get("nickname").asText());
    }
}

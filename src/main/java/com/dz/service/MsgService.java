/*
 * Fetches new messages for an account from a remote HTTP API and turns each one into a one-line
 * JSON string. getMsg posts a sync request to api.url plus /api/Msg/Sync, reads Data.AddMsgs from
 * the reply, and passes each entry to formatMessage. formatMessage reads fields through lenient
 * getters that fall back to defaults. Each failure path in getMsg yields an empty string, while
 * formatMessage yields null so that only the broken entry is skipped. A single OkHttpClient, built
 * when the class loads, is shared by every call.
 */
package com.dz.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MsgService {


    @Value("${api.url}")
    private String apiUrl;  // 注入配置文件中的 API 地址

    /**
     * Because this is static, it is built once at class load, and an exception in
     * createOkHttpClient makes the class fail to initialize.
     */
    private static final OkHttpClient client = createOkHttpClient();
    /**
     * The same mapper serializes the request map and parses both the reply and each formatted
     * message.
     */
    private ObjectMapper objectMapper = new ObjectMapper();  // Jackson 用于 JSON 解析

    public String getMsg(String wxid) {
        // 请求体内容
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("wxid", wxid);
        // An empty Synckey is sent on every call, because no sync position is kept between calls
        // here.
        requestBody.put("Synckey", "");
        requestBody.put("Scene", 0);

        // 将 Map 转换为 JSON 字符串
        String jsonRequestBody;
        try {
            jsonRequestBody = objectMapper.writeValueAsString(requestBody);
        } catch (JsonProcessingException e) {
            // A serialization failure is reported the same way as having no messages.
            return "";
        }

        // 创建请求体
        RequestBody body = RequestBody.create(
                MediaType.get("application/json"), jsonRequestBody);

        // 创建请求
        Request request = new Request.Builder()
                .url(apiUrl + "/api/Msg/Sync")  // 使用注入的 API 地址
                .post(body)
                .build();

        // 发送请求并处理响应
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status goes to the else branch and yields an empty string; the
            // try-with-resources closes the response either way.
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                // 解析 JSON 响应
                Map<String, Object> jsonResponse = objectMapper.readValue(responseBody, Map.class);

                // 获取 Data 对象
                Map<String, Object> data = (Map<String, Object>) jsonResponse.get("Data");
                if (data == null) {
                    return "";
                }

                // 获取 AddMsgs 数组
                List<Map<String, Object>> addMsgs = (List<Map<String, Object>>) data.get("AddMsgs");
                // A missing AddMsgs and an empty one both mean there is nothing new.
                if (addMsgs == null || addMsgs.isEmpty()) {
                    return "";
                }

                // 格式化每条消息并拼接成字符串
                StringBuilder formattedMessages = new StringBuilder();
                for (Map<String, Object> msg : addMsgs) {
                    String formattedMessage = formatMessage(msg);  // 使用 formatMessage 方法格式化消息
                    if (formattedMessage != null) {
                        // For example, three entries where the second fails give "{...}\n{...}\n";
                        // the failed entry leaves no blank line.
                        formattedMessages.append(formattedMessage).append("\n");  // 每条消息换行
                    }
                }

                return formattedMessages.toString();  // 返回格式化后的消息字符串
            } else {
                return "";
            }
        } catch (IOException e) {
            return "";
        }
    }

    // 将消息格式化为字符串
    public String formatMessage(Map<String, Object> msg) {
        try {
            // 获取时间戳并转换为日期时间格式
            long createTimeUnix = getLongValue(msg, "CreateTime", 0);
            // CreateTime is read as seconds since the epoch and shown in the server's default
            // zone, so 1700000000 gives a 2023-11-14 date-time; a missing or zero value gives
            // Unknown Time.
            String timestamp = createTimeUnix > 0 ? LocalDateTime.ofInstant(
                            Instant.ofEpochSecond(createTimeUnix), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    : "Unknown Time";

            // 获取消息类型和消息ID
            int msgType = getIntValue(msg, "MsgType", -1);
            long msgId = getLongValue(msg, "MsgId", -1L);

            // 提取发送者的昵称和ID
            String senderId = getStringFromNestedMap(msg, "FromUserName", "string", "UnknownSenderID");
            // When DisplayName has no string, the nickname falls back to the sender id, so both
            // fields then hold the same value.
            String senderNickname = getStringFromNestedMap(msg, "DisplayName", "string", senderId);

            // 提取消息内容（非必要字段）
            String content = getStringFromNestedMap(msg, "Content", "string", "No Content");

            // 格式化消息为字符串
            Map<String, Object> formattedMessage = new HashMap<>();
            formattedMessage.put("timestamp", timestamp);  // 消息发送时间
            formattedMessage.put("category", msgType);     // 消息类型
            formattedMessage.put("msgId", msgId);          // 消息ID
            Map<String, String> sender = new HashMap<>();
            sender.put("nickname", senderNickname);        // 发送者昵称
            sender.put("id", senderId);                    // 发送者ID
            formattedMessage.put("sender", sender);        // 发送者信息
            formattedMessage.put("content", content);      // 消息内容

            // The output keys are timestamp, category, msgId, sender with nickname and id, and
            // content. Because this is a HashMap, their order in the JSON is not fixed.
            return objectMapper.writeValueAsString(formattedMessage);  // 返回格式化后的字符串
        } catch (Exception e) {
            return null;  // 如果格式化失败，返回 null
        }
    }

    // 辅助方法: 安全地从消息对象中获取 long 类型的值
    private long getLongValue(Map<String, Object> map, String key, long defaultValue) {
        try {
            Object value = map.get(key);
            // A decimal such as 1.9 is truncated to 1, and a numeric string such as "123" is not a
            // Number, so it gives the default.
            return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // 辅助方法: 安全地从消息对象中获取 int 类型的值
    private int getIntValue(Map<String, Object> map, String key, int defaultValue) {
        try {
            Object value = map.get(key);
            // intValue keeps only the low 32 bits, so a value above Integer.MAX_VALUE comes back
            // wrapped.
            return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // 辅助方法: 从嵌套的相关对象中获取字符串
    private String getStringFromNestedMap(Map<String, Object> map, String outerKey, String innerKey, String defaultValue) {
        try {
            Object outerValue = map.get(outerKey);
            // A missing key and a value that is not an object both give the default.
            if (!(outerValue instanceof Map)) return defaultValue;
            Map<?, ?> nestedMap = (Map<?, ?>) outerValue;
            Object innerValue = nestedMap.get(innerKey);
            // An empty string is still a String, so it is returned in place of the default.
            return innerValue instanceof String ? (String) innerValue : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }


    // 创建 OkHttpClient，使用系统默认的证书校验和主机名校验
    private static OkHttpClient createOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the JVM's default trust store.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp needs the trust manager together with the socket factory. The first manager
            // from the default factory is cast to X509TrustManager for this.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            return builder.build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // These checked exceptions are wrapped because the method runs from the static field
            // initializer, which cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }
}

/*
 * Keeps one WebSocket session per wxid, taken from the last path segment of the URI, in a static
 * map that all handler instances share, so any code can push text to a connected client through
 * sendMessage.
 */
package com.dz.config;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

public class MyWebSocketHandler extends TextWebSocketHandler {

    // 每个 wxid 对应一个已连接的客户端会话
    private static final Map<String, WebSocketSession> sessions = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.put(wxid(session), session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // The two-argument remove drops the entry only if it still holds this session, so when an
        // older connection for a wxid closes, a newer one stays registered.
        sessions.remove(wxid(session), session);
    }

    // 向该 wxid 的客户端推送消息，没有客户端连接时不发送；同一会话同时只发送一条
    public static void sendMessage(String wxid, String msg) throws IOException {
        WebSocketSession session = sessions.get(wxid);
        if (session != null && session.isOpen()) {
            synchronized (session) {
                session.sendMessage(new TextMessage(msg));
            }
        }
    }

    // 从连接路径 "/ws/{wxid}" 中取出 wxid
    private static String wxid(WebSocketSession session) {
        String path = session.getUri().getPath();
        // For "/ws/wxid_a" this yields "wxid_a".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

/*
 * Registers one WebSocket endpoint at /ws/{wxid}, served by a handler object built in this class,
 * and accepts connections from any origin.
 */
package com.dz.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {
    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // 注册 WebSocket 处理器，定义请求路径 "/ws/{wxid}" 以及允许的跨域来源
        registry
                .addHandler(myHandler(), "/ws/{wxid}")
                .setAllowedOrigins("*");
    }

    /**
     * This method has no bean annotation, so each call builds a new MyWebSocketHandler; here it is
     * called once, during registration.
     */
    public WebSocketHandler myHandler() {
        return new MyWebSocketHandler();
    }
}

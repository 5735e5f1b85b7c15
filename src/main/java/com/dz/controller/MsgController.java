/*
 * Exposes two POST endpoints under /msg that pull new messages for the wxid in the path through
 * MsgService. SyncMessage1 returns the formatted text to the HTTP caller. SyncMessage pushes the
 * text to the WebSocket side through the static MyWebSocketHandler.sendMessage, keyed by the same
 * wxid, and returns no body. Both accept form parameters in data but never read them.
 */
package com.dz.controller;

import com.dz.config.MyWebSocketHandler;
import com.dz.service.MsgService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/msg")
@RestController
public class MsgController {

    @Autowired
    private MsgService msgService;


    @PostMapping("/SyncMessage1/{wxid}")
    public String SyncMessage1(@PathVariable("wxid") String wxid,@RequestParam Map<String, List<String>> data) {
        System.out.println("wxid:[" + wxid + "]=================");
        String msg = msgService.getMsg(wxid);
        System.out.println(msg);
        return msg;  // 返回拉取的消息
    }


    @PostMapping("/SyncMessage/{wxid}")
    public void SyncMessage(@PathVariable("wxid") String wxid,@RequestParam Map<String, List<String>> data) {
        System.out.println("wxid:[" + wxid + "]=================");
        String msg = msgService.getMsg(wxid);
        // getMsg returns an empty string both on failure and when there is nothing new, so only
        // real content is pushed.
        if (msg != null && !msg.isEmpty()) {

            try {
                MyWebSocketHandler.sendMessage(wxid, msg);  // 使用 WebSocketHandler 发送消息
            } catch (IOException e) {
                // A send failure is rethrown unchecked, so this request ends in an error rather
                // than returning normally.
                throw new RuntimeException(e);
            }
            System.out.println(msg);  // 打印到控制台（可选）
        }
    }
}

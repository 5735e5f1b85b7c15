# 微信协议服务器的替身：只提供 POST /api/Msg/Sync，不是真正的协议服务器。
# 用法: python3 stubs/protocol_server.py INBOX_DIR
# 向 INBOX_DIR/<wxid> 追加一行 "发送者wxid<TAB>内容" 即为该 wxid 排入一条新消息；
# 该 wxid 的下一次 Sync 取走这些消息并清空文件，每条只下发一次。
import itertools
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

inbox = sys.argv[1]
msg_ids = itertools.count(1)


class SyncHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/Msg/Sync":
            self.send_error(404)
            return
        wxid = json.loads(self.rfile.read(int(self.headers["Content-Length"])))["wxid"]
        path = os.path.join(inbox, os.path.basename(wxid))
        lines = []
        if os.path.exists(path):
            with open(path, "r+", encoding="utf-8") as f:
                lines = f.read().splitlines()
                f.truncate(0)
        msgs = []
        for line in filter(None, lines):
            sender, _, text = line.partition("\t")
            msgs.append({"MsgId": next(msg_ids), "MsgType": 1, "CreateTime": int(time.time()),
                         "FromUserName": {"string": sender}, "ToUserName": {"string": wxid},
                         "Content": {"string": text}})
        body = json.dumps({"Data": {"AddMsgs": msgs}}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


os.makedirs(inbox, exist_ok=True)
HTTPServer(("localhost", 8081), SyncHandler).serve_forever()

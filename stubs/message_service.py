#!/usr/bin/env python3
"""Stand-in for the outside message service (message-box.busiAddress) and its token server
(message-box.accessTokenUrl), which can't be had here. Not the real servers: a small working
replacement that keeps messages in memory, answering only the calls this project makes.

Start: python3 stubs/message_service.py [port]   (default 8081, listens on 127.0.0.1)

  POST /oauth/token                       -> {"access_token": "<new random token>"}
  every other call needs "Authorization: bearer <issued token>", else 401
  POST /save                              body: a MessageBusi as JSON; stored under a new id
  GET  /list?consumerPlatformType&state&page&limit       -> {"count": n, "data": [...]}
  POST /consumeMessage?ids=a,b            marks them consumed (state 2, consumeTime set)
  GET  /queryUnReadMessageListWhenLogin?consumerPlatformType&consumerOperateType&consumerOperateCode
                                          -> {"count": n, "data": [...]}, messages with no readTime
"""
import json
import secrets
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TOKEN_PATH = "/oauth/token"
tokens = set()
messages = {}  # id -> message, in the order they were saved
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8") if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if method == "POST" and url.path == TOKEN_PATH:
            token = secrets.token_hex(16)
            with lock:
                tokens.add(token)
            return self.reply(200, {"access_token": token})
        scheme, _, token = (self.headers.get("Authorization") or "").partition(" ")
        with lock:
            if scheme.lower() != "bearer" or token not in tokens:
                return self.reply(401, {"error": "invalid token"})
            if method == "POST" and url.path == "/save":
                message = json.loads(body.decode("utf-8"))
                message["id"] = uuid.uuid4().hex
                messages[message["id"]] = message
                return self.reply(200, {"id": message["id"]})
            if method == "GET" and url.path == "/list":
                found = [m for m in messages.values()
                         if m.get("consumerPlatformType") == query.get("consumerPlatformType")
                         and str(m.get("state")) == query.get("state")]
                page, limit = int(query.get("page", 1)), int(query.get("limit", 10))
                return self.reply(200, {"count": len(found), "data": found[(page - 1) * limit:page * limit]})
            if method == "POST" and url.path == "/consumeMessage":
                for message_id in query.get("ids", "").split(","):
                    if message_id in messages:
                        messages[message_id].update(state=2, consumeTime=int(time.time() * 1000))
                return self.reply(200, {})
            if method == "GET" and url.path == "/queryUnReadMessageListWhenLogin":
                found = [m for m in messages.values()
                         if m.get("readTime") is None
                         and all(str(m.get(k)) == query.get(k) for k in
                                 ("consumerPlatformType", "consumerOperateType", "consumerOperateCode"))]
                return self.reply(200, {"count": len(found), "data": found})
        return self.reply(404, {"error": "not found"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"message service stand-in on 127.0.0.1:{port}", flush=True)
    server.serve_forever()

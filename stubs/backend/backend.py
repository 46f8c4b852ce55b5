#!/usr/bin/env python3
"""Stand-in for the company's backend services that the gateway's plugins call.

Not the real services: one small HTTP server whose answers are computed from the request and
from data.json beside it. It serves
  - HSF generic calls, as the HSF stand-in in stubs/com/taobao sends them:
    POST /hsf/<methodName> {"interfaceName","version","group","parameterTypes","args"},
    answered by the function registered for that method name (HSF below);
  - the HTTP endpoints the plugins call (HTTP below);
  - every other path: an echo upstream that answers with the method, path, query, headers and body it got.
Start: python3 stubs/backend/backend.py [--port 18080] [--data stubs/backend/data.json]
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HSF = {}
HTTP = {}
DATA = {}


def hsf(name):
    def register(func):
        HSF[name] = func
        return func
    return register


def http(path):
    def register(func):
        HTTP[path] = func
        return func
    return register


def first_arg(args, key):
    """The value of key in the first argument (a map), or the first argument itself."""
    if not args:
        return None
    return args[0].get(key) if isinstance(args[0], dict) else args[0]


@hsf("selectUserByLoginName")
def select_user_by_login_name(args):
    return DATA["users"].get(first_arg(args, "loginName"))


@hsf("queryOrders")
def query_orders(args):
    """A business service for the HSF route: a user's orders ({loginName, status?}), their count and total."""
    query = args[0] if args and isinstance(args[0], dict) else {}
    orders = [o for o in DATA["orders"] if o["loginName"] == query.get("loginName")
              and query.get("status") in (None, o["status"])]
    return {"loginName": query.get("loginName"), "count": len(orders),
            "total": sum(o["amount"] for o in orders), "orders": orders}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        raw = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            raw += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return raw

    def handle_any(self):
        url = urlsplit(self.path)
        body = self.read_body().decode("utf-8", "replace")
        if url.path.startswith("/hsf/"):
            call = json.loads(body or "{}")
            func = HSF.get(url.path[len("/hsf/"):])
            if func is None:
                return self.answer(404, {"exception": "no such method: " + url.path[len("/hsf/"):]})
            return self.answer(200, func(call.get("args") or []))
        func = HTTP.get(url.path)
        if func is not None:
            return self.answer(*func(self, parse_qs(url.query), body))
        self.answer(200, {"method": self.command, "path": url.path, "query": url.query,
                          "headers": {k: v for k, v in self.headers.items()}, "body": body})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any

    def log_message(self, fmt, *args):
        print("[backend] " + fmt % args, flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    options = parser.parse_args()
    with open(options.data, encoding="utf-8") as f:
        DATA.update(json.load(f))
    print("[backend] listening on 127.0.0.1:%d" % options.port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", options.port), Handler).serve_forever()


if __name__ == "__main__":
    main()

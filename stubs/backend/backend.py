#!/usr/bin/env python3
"""Stand-in for the company's backend services that the gateway's plugins call.

Not the real services: one small HTTP server whose answers are computed from the request and
from data.json beside it. It serves
  - HSF generic calls, as the HSF stand-in in stubs/com/taobao sends them:
    POST /hsf/<methodName> {"interfaceName","version","group","parameterTypes","args"},
    answered by the function registered for that method name (HSF below);
  - the HTTP endpoints the plugins call (HTTP below);
  - /oss/<key>: the object store: flat keys (no '..' walking), served from the files under oss/ beside this file;
  - every other path: an echo upstream that answers with the method, path, query, headers and body it got,
    and "calls": how many requests that path has had so far.
Start: python3 stubs/backend/backend.py [--port 18080] [--data stubs/backend/data.json]
"""
import argparse
import json
import mimetypes
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HSF = {}
HTTP = {}
DATA = {}
CALLS = {}
LOGS = {"callLog": [], "busiLog": [], "buttonLog": []}
OSS_ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "oss")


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


@http("/auth/login")
def login(handler, query, body):
    """The login service behind the token-cache plugin's LOGIN selector: checks a JSON
    {"loginName","password"} against auth.passwords; success hands back loginInfoInCacheMap (the loginName)."""
    form = json.loads(body or "{}")
    name = form.get("loginName")
    if name in DATA["users"] and DATA["auth"]["passwords"].get(name) == form.get("password"):
        return 200, {"respCode": "0000", "respDesc": "login ok", "loginInfoInCacheMap": name}
    return 200, {"respCode": "1001", "respDesc": "wrong login name or password"}


@http("/auth/user")
def user_by_login_name(handler, query, body):
    """The token-cache plugin's HTTP user query (permissionApiUrl): the user named by ?loginName=."""
    user = DATA["users"].get((query.get("loginName") or [None])[0])
    return (200, user) if user else (404, {"respDesc": "no such user"})


@http("/dyc/sassnogateway/auth/getUserInfo")
def menu_code_list(handler, query, body):
    """query.pn.url of the page-number filter: the menu codes of the auth-token header's holder."""
    menus = DATA["auth"]["menuCodes"].get(handler.headers.get("auth-token"), [])
    return 200, {"respCode": "0000", "respDesc": "ok", "data": {"menuCodeList": menus}}
@hsf("getValueByCode")
def get_value_by_code(args):
    code_name = DATA["codeTable"].get(first_arg(args, "typeCode"), {}).get(first_arg(args, "codeId"))
    return {"codeName": code_name, "respCode": "0000" if code_name is not None else "0001"}


@hsf("hasAccessMenuService")
def has_access_menu(args):
    return {"hasAccessMenu": first_arg(args, "menuCode") in DATA["menuAccess"].get(str(first_arg(args, "userId")), [])}


def receive_log(kind, via, record):
    LOGS[kind].append(dict(record or {}, via=via))
    return {"respCode": "0000", "count": len(LOGS[kind])}


for log_kind in LOGS:
    hsf("add" + log_kind[0].upper() + log_kind[1:])(lambda args, kind=log_kind: receive_log(kind, "hsf", args[0] if args else {}))
    http("/log/" + log_kind)(lambda handler, query, body, kind=log_kind: (200, receive_log(kind, "http", json.loads(body or "{}"))))


@http("/log/received")
def received_logs(handler, query, body):
    """The logs received so far, by kind (callLog, busiLog, buttonLog), each with via http or hsf."""
    return 200, LOGS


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

    def serve_oss(self, key):
        key = unquote(key)
        path = os.path.join(OSS_ROOT, key)
        if ".." in key.split("/") or not os.path.isfile(path):
            return self.answer(404, {"code": "NoSuchKey", "key": key})
        with open(path, "rb") as f:
            raw = f.read()
        self.send_response(200)
        self.send_header("Content-Type", mimetypes.guess_type(path)[0] or "application/octet-stream")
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
        if url.path.startswith("/oss/"):
            return self.serve_oss(url.path[len("/oss/"):])
        func = HTTP.get(url.path)
        if func is not None:
            return self.answer(*func(self, parse_qs(url.query), body))
        CALLS[url.path] = CALLS.get(url.path, 0) + 1
        self.answer(200, {"method": self.command, "path": url.path, "query": url.query,
                          "headers": {k: v for k, v in self.headers.items()}, "body": body,
                          "calls": CALLS[url.path]})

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

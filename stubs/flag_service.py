#!/usr/bin/env python3
"""A stand-in for the hosted feature-flag service, for running the example on this machine.

Serves the four POST paths of NumeratorEndpoints on 127.0.0.1 and answers only requests whose
X-NUM-API-KEY equals the key given on the command line. The flags live in flags.json beside this
file, read afresh on each request. A flag evaluates to its on variation's value when its status
is "ON", else to its off variation's.

Usage: python3 stubs/flag_service.py PORT API_KEY
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

FLAGS_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "flags.json")


def load_flags():
    with open(FLAGS_FILE, encoding="utf-8") as f:
        return json.load(f)


def evaluate(flag):
    variation = flag["default_on_variation"] if flag["status"] == "ON" else flag["default_off_variation"]
    return {"key": flag["key"], "value": variation["value"], "value_type": flag["value_type"]}


def find(key):
    return next((flag for flag in load_flags() if flag["key"] == key), None)


class Handler(BaseHTTPRequestHandler):
    api_key = ""

    def do_POST(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        print(f"POST {url.path} query={url.query or '-'} body={raw or '-'}", flush=True)
        if self.headers.get("X-NUM-API-KEY") != self.api_key:
            return self.answer(401, {"message": "Invalid API key"})
        body = json.loads(raw) if raw else {}

        if url.path == "/api/v1/sdk/feature-flag/listing":
            flags = load_flags()
            page, size = body.get("page", 0), body.get("size", 10)
            return self.answer(200, {"count": len(flags), "data": flags[page * size:(page + 1) * size]})
        if url.path == "/api/v1/sdk/feature-flag/detail-by-key":
            key = parse_qs(url.query).get("key", [""])[0]
            flag = find(key)
            return self.answer(200, flag) if flag else self.answer(404, {"message": f"Flag {key} not found"})
        if url.path == "/api/v1/sdk/feature-flag/by-key":
            flag = find(body.get("key"))
            if flag is None:
                return self.answer(404, {"message": f"Flag {body.get('key')} not found"})
            return self.answer(200, evaluate(flag))
        if url.path == "/api/v1/sdk/feature-flag/polling":
            content = json.dumps({"flags": [evaluate(flag) for flag in load_flags()]})
            etag = '"' + hashlib.sha256(content.encode("utf-8")).hexdigest()[:16] + '"'
            if self.headers.get("If-None-Match") == etag:
                self.send_response(304)
                self.send_header("ETag", etag)
                self.end_headers()
                return
            return self.answer(200, content, {"ETag": etag})
        return self.answer(404, {"message": f"No such path {url.path}"})

    def answer(self, status, payload, headers=None):
        data = (payload if isinstance(payload, str) else json.dumps(payload)).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: flag_service.py PORT API_KEY")
    Handler.api_key = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"Stand-in flag service on http://127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()

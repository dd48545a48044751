#!/usr/bin/env python3
"""Stand-in for Tingdao's hosts, which cannot be had here: one small HTTP server on 127.0.0.1 that
serves all four roles of model/Endpoints.kt from one address. audio, data and media are its root
(files under stubs/data: catalogue updates, albums, sources, speakers, short ids, guides, sermon
notes, English sermons, transcripts under reading/, audio with Range requests, covers and avatars,
a lesson's video page and PDF under video/ and files/,
version.json and its APK, the sibling-apps catalogue, the web pack under pack/ with two later bundles,
pack-next/ and pack-bad/, the last with a file that fails its SHA-256), sync is /api/ (the account
API, stubs/account.py). In JSON files, {base} stands for the server's own address. Standard library
only.

    python3 stubs/server.py --port 8765 [--admin NAME]

--port 0 takes a free port; the first line printed is the base URL.
"""
import argparse, hashlib, json, mimetypes, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")
sys.path.insert(0, HERE)
import account  # noqa: E402  the account API (sync role)

ROLES = ("audio", "data", "media", "sync")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):  # quiet unless asked
        if self.server.verbose:
            sys.stderr.write("%s %s\n" % (self.command, self.path))

    def send(self, status, body=b"", ctype="application/json; charset=utf-8", headers=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def base(self):
        return "http://%s/" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)

    def handle_any(self):
        url = urlsplit(self.path)
        path = unquote(url.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n else b""
        if path.startswith("/api/"):
            status, headers, out = account.handle(self.command, path[len("/api/"):], query, self.headers, body)
            return self.send(status, out, headers.pop("Content-Type", "application/json; charset=utf-8"), headers)
        if path == "/endpoints.json":
            base = self.base()
            roles = {r: {"candidates": [base + ("api/" if r == "sync" else "")]} for r in ROLES}
            return self.send(200, json.dumps({"roles": roles}).encode())
        return self.file(path.lstrip("/"))

    def file(self, rel):
        full = os.path.normpath(os.path.join(DATA, rel))
        if not full.startswith(DATA + os.sep) or not os.path.isfile(full):
            return self.send(404, b'{"error":"not found"}')
        with open(full, "rb") as f:
            data = f.read()
        if full.endswith(".json"):
            data = data.replace(b"{base}", self.base().encode())
        ctype = mimetypes.guess_type(full)[0] or "application/octet-stream"
        if ctype.startswith("text/") or ctype == "application/json":
            ctype += "; charset=utf-8"
        etag = '"%s"' % hashlib.sha256(data).hexdigest()[:16]
        if self.headers.get("If-None-Match") == etag:
            return self.send(304, b"", ctype, {"ETag": etag})
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].partition("-")
            start = int(a) if a else max(0, len(data) - int(b))
            end = min(int(b), len(data) - 1) if a and b else len(data) - 1
            if start >= len(data):
                return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
            return self.send(206, data[start:end + 1], ctype,
                             {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data)), "Accept-Ranges": "bytes", "ETag": etag})
        return self.send(200, data, ctype, {"ETag": etag, "Accept-Ranges": "bytes"})

    do_GET = do_HEAD = do_POST = do_PUT = do_DELETE = handle_any


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's hosts")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--admin", default="admin", help="the app account that is admin")
    ap.add_argument("--verbose", action="store_true")
    args = ap.parse_args()
    account.init(args)
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    srv.verbose = args.verbose
    print("http://127.0.0.1:%d/" % srv.server_port, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the licence, update and admin-notice server the app talks to (not the real one).

Runs on this machine only:  python3 stubs/server.py [port]   (default 8787, bound to 127.0.0.1)
Point the app at it with the activation screen's "Server URL" field: http://127.0.0.1:8787

  POST /api/license/activate, /api/license/verify  always refuse: {"valid": false, "message": ...}
  GET  /api/version.json                            serves stubs/version.json as it is on disk
  GET  /api/notifications                           serves stubs/notifications.json as it is on disk

Edit the two JSON files to announce a release or post notices; they are read on every request.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = {"/api/version.json": "version.json", "/api/notifications": "notifications.json"}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        name = FILES.get(self.path.split("?", 1)[0])
        if name is None:
            return self.reply(404, {"message": "not found"})
        with open(os.path.join(HERE, name), "rb") as f:
            self.reply(200, f.read())

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        length = int(self.headers.get("Content-Length") or 0)
        self.rfile.read(length)
        if path == "/api/license/activate":
            return self.reply(403, {"valid": False, "message": "Serial Number tidak dapat diaktifkan oleh server ini."})
        if path == "/api/license/verify":
            return self.reply(403, {"valid": False, "status": "DISABLED", "message": "Serial Number ini telah dinonaktifkan oleh Administrator."})
        self.reply(404, {"message": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"stub server on http://127.0.0.1:{port}")
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the backend that receives the app's locations (the endpoint URL that JS passes),
which can't be had here. Usage: python3 stubs/backend.py PORT API_KEY

It listens on 127.0.0.1, prints each POST (path, X-API-KEY, body) and answers
200 {"status":"success"} to a JSON object with lat and lng when the key matches,
401 when it doesn't, and 200 {"status":"error"} to anything else."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT, API_KEY = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        key = self.headers.get("X-API-KEY")
        print(f"POST {self.path} X-API-KEY={key} {body}", flush=True)
        if key != API_KEY:
            code, status = 401, "unauthorized"
        else:
            try:
                data = json.loads(body)
            except ValueError:
                data = None
            code = 200
            status = "success" if isinstance(data, dict) and "lat" in data and "lng" in data else "error"
        reply = json.dumps({"status": status}).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def log_message(self, *args):
        pass


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()

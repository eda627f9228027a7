#!/usr/bin/env python3
"""Stand-in for the device-status server that QtUtilActivity's Check polls, which is not part of
these sources. Listens on 127.0.0.1 at the given port and answers from a device-state JSON file,
reread on each request: {"<deviceID>": {"online": true, "vncStatus": {"vncStatus": 2}}}.

  GET /service/device/status/get?SESSION=...&deviceID=...  -> {"data": <the device's state>},
                                                              or {"code": -1} for an unknown device
  GET /service/device/client/heartbeat?SESSION=...         -> {"code": 0}

Each request's path is appended to <state file>.requests, so heartbeats can be counted.
Usage: python3 stubs/status_server.py PORT STATE_FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

PORT, STATE = int(sys.argv[1]), sys.argv[2]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        with open(STATE + ".requests", "a") as noted:
            noted.write(self.path + "\n")
        if url.path == "/service/device/status/get":
            with open(STATE) as f:
                devices = json.load(f)
            device = parse_qs(url.query).get("deviceID", [""])[0]
            reply = {"data": devices[device]} if device in devices else {"code": -1}
        elif url.path == "/service/device/client/heartbeat":
            reply = {"code": 0}
        else:
            self.send_error(404)
            return
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()

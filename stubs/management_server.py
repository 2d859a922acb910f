#!/usr/bin/env python3
"""Stand-in for the screens' management server (not part of this project), in memory, on 127.0.0.1: serves the
endpoints that ApiClient calls and prints each request. Each --command is pending for every screen until reported."""
import argparse, itertools, json, re, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--on", default="07:00")
parser.add_argument("--off", default="16:00")
parser.add_argument("--command", action="append", default=[])
opts = parser.parse_args()
screens, tokens, command_ids = {}, {}, itertools.count(1)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "null")
        print(self.command, self.path, json.dumps(body), flush=True)
        code, answer = self.answer(body, self.path.removeprefix("/api/agent/"))
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(answer).encode())

    do_GET = do_POST

    def answer(self, body, call):
        if call == "register":
            if body["device_uuid"] not in screens:  # a new screen gets the --command list once
                screens[body["device_uuid"]] = {"id": len(screens) + 1, "commands": {next(command_ids): t for t in opts.command}}
            screen = screens[body["device_uuid"]]
            token = secrets.token_hex(16)
            tokens[token] = body["device_uuid"]
            return 200, {"status": "registered", "screen_id": screen["id"], "device_uuid": body["device_uuid"],
                         "auth_token": token, "power_schedule": {"on": opts.on, "off": opts.off}}
        uuid = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if uuid is None:
            return 401, {"status": "unauthorized"}
        screen = screens[uuid]
        status = re.fullmatch(r"commands/(\d+)/status", call)
        if call == "heartbeat":
            return 200, {"status": "ok", "pending_commands": len(screen["commands"])}
        if call == "power-events":
            return 200, {"status": "recorded"}
        if call == "commands":
            return 200, [{"id": i, "command_type": t} for i, t in screen["commands"].items()]
        if status and screen["commands"].pop(int(status[1]), None):
            return 200, {"status": body["status"]}
        return 404, {"status": "not found"}

    def log_message(self, *args):
        pass


print(f"Management server stand-in on http://127.0.0.1:{opts.port}", flush=True)
ThreadingHTTPServer(("127.0.0.1", opts.port), Handler).serve_forever()

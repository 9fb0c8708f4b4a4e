#!/usr/bin/env python3
"""Stand-in for the EWS server's presence API (the real one can't be had here): the three paths the app
calls, on 127.0.0.1; keeps each session until it leaves or its TTL passes; prints each request."""
import argparse, json, time
from http.server import BaseHTTPRequestHandler, HTTPServer

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8765)
ap.add_argument("--token", help="required X-EWS-Operator-Token")
ap.add_argument("--ttl", type=int, default=120)
ap.add_argument("--site", default="local-site")
ap.add_argument("--envelope", help="operating box min_lat,min_lon,max_lat,max_lon")
args = ap.parse_args()
box = [float(v) for v in args.envelope.split(",")] if args.envelope else None
sessions = {}  # session_id -> expiry time


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, payload=""):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(self.command, self.path, payload, "->", code, body, flush=True)

    def serve(self):
        now = time.time()
        for sid in [s for s, expiry in sessions.items() if expiry < now]:
            del sessions[sid]
        if args.token and self.headers.get("X-EWS-Operator-Token") != args.token:
            return self.answer(401, {"error": "bad operator token"})
        path = "POST " + self.path if self.command == "POST" else self.path
        if path == "/assets/presence/client-config":
            return self.answer(200, {"site_id": args.site, "ttl_seconds": args.ttl})
        if path not in ("POST /assets/presence/heartbeat", "POST /assets/presence/leave"):
            return self.answer(404, {"error": "not found"})
        p = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "{}")
        sid, lat, lon = p.get("session_id"), p.get("latitude"), p.get("longitude")
        if not isinstance(sid, str) or not sid:
            return self.answer(422, {"error": "session_id required"}, p)
        if path.endswith("leave"):
            return self.answer(200, {"ok": True, "removed": sessions.pop(sid, None) is not None}, p)
        if not {type(lat), type(lon)} <= {int, float} or not (-90 <= lat <= 90 and -180 <= lon <= 180):
            return self.answer(422, {"error": "bad latitude/longitude"}, p)
        sessions[sid] = now + args.ttl
        outside = box is not None and not (box[0] <= lat <= box[2] and box[1] <= lon <= box[3])
        self.answer(200, {"ok": True, "site_id": args.site, "ttl_seconds": args.ttl,
                          "outside_operating_envelope": outside}, p)

    do_GET = do_POST = serve

    def log_message(self, *_):
        pass


print(f"presence stand-in on http://127.0.0.1:{args.port}", flush=True)
HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()

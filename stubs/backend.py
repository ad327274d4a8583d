#!/usr/bin/env python3
"""Stand-in for the wildfire backend (the real one can't be had): a small working server, Python standard
library only, serving what the app calls on http://127.0.0.1:PORT/.

    python3 stubs/backend.py DATA.json [PORT]        (PORT defaults to 8765)

DATA.json holds {"detections": [{"id", "lat", "lon", "source", "age_min"}]}; age_min is how many minutes
before the start the fire was detected. Everything else is kept in memory while it runs.

  GET  /api/detections?window=24h&bbox=W,S,E,N  detections younger than the window (m, h or d) inside the bbox
  GET  /api/detections/signed                   the rows, with X-PQC-Integrity: NONE: this stand-in holds no
                                                signing key, so no signed feed exists
  GET  /api/sources/health                      count = distinct sources; a warning for each source whose
                                                newest detection is older than 3 h
  POST /api/reports                             keeps a report (its client_token is the device), answers its id
  GET  /api/reports/corroboration?ids=A,B       id -> detections of the last 24 h before it, and other devices'
                                                reports, within 5 km of the report
  GET  /api/devices/HASH/reputation             tier from the reports that device sent: under 3 "new", under
                                                10 "trusted", under 50 "veteran", else "authority"
  POST /api/v2/watch-areas/sync                 per device: of the server's and the client's copy of an area the
                                                newer ts_updated wins; a winning tombstone (deleted=1) deletes the
                                                area; every tombstone id received is echoed in deleted_area_ids;
                                                the answer lists the device's active areas
"""
import json
import math
import re
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STARTED = time.time()
DETECTIONS = []   # {"id", "lat", "lon", "source", "t"}
REPORTS = []      # {"id", "device", "lat", "lon", "t"}
AREAS = {}        # device -> area_id -> WatchAreaDto as sent


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def parse_iso(s):
    try:
        return datetime.strptime(s, "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc).timestamp()
    except (TypeError, ValueError):
        return 0.0


def km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


def window_seconds(w):
    m = re.fullmatch(r"(\d+)([mhd])", w or "24h")
    if not m:
        raise ValueError("window")
    return int(m.group(1)) * {"m": 60, "h": 3600, "d": 86400}[m.group(2)]


def rows(d):
    return {"id": d["id"], "lat": d["lat"], "lon": d["lon"], "source": d["source"], "ts": iso(d["t"])}


def detections(q):
    since = time.time() - window_seconds(q.get("window", ["24h"])[0])
    w, s, e, n = (float(v) for v in q["bbox"][0].split(","))
    return [rows(d) for d in DETECTIONS if d["t"] >= since and s <= d["lat"] <= n and w <= d["lon"] <= e]


def health():
    newest = {}
    for d in DETECTIONS:
        newest[d["source"]] = max(newest.get(d["source"], 0), d["t"])
    stale = sorted(src for src, t in newest.items() if time.time() - t > 3 * 3600)
    return {"count": len(newest), "warnings": [{"source": src, "last_seen": iso(newest[src])} for src in stale]}


def report(body):
    r = {"id": "r%d" % (len(REPORTS) + 1), "device": body.get("client_token", ""),
         "lat": body.get("lat"), "lon": body.get("lon"), "t": time.time()}
    REPORTS.append(r)
    return {"id": r["id"]}


def corroboration(q):
    out = {}
    for rid in q.get("ids", [""])[0].split(","):
        r = next((x for x in REPORTS if x["id"] == rid), None)
        if r is None:
            continue
        if r["lat"] is None or r["lon"] is None:
            out[rid] = 0
            continue
        near = [d for d in DETECTIONS if r["t"] - 86400 <= d["t"] <= r["t"] and km(r["lat"], r["lon"], d["lat"], d["lon"]) <= 5]
        others = [x for x in REPORTS if x["device"] != r["device"] and x["lat"] is not None and x["lon"] is not None
                  and km(r["lat"], r["lon"], x["lat"], x["lon"]) <= 5]
        out[rid] = len(near) + len(others)
    return out


def reputation(device):
    sent = sum(1 for r in REPORTS if r["device"] == device)
    tier = "new" if sent < 3 else "trusted" if sent < 10 else "veteran" if sent < 50 else "authority"
    return {"tier": tier, "reports": sent}


def sync(body):
    device = body["client_token"]
    mine = AREAS.setdefault(device, {})
    deleted = []
    for a in body.get("areas", []):
        if a.get("deleted"):
            deleted.append(a["area_id"])
        old = mine.get(a["area_id"])
        if old is None or parse_iso(a.get("ts_updated")) >= parse_iso(old.get("ts_updated")):
            mine[a["area_id"]] = a
    active = [a for a in mine.values() if not a.get("deleted")]
    return {"areas": active, "deleted_area_ids": deleted}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj, headers=()):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def route(self, method):
        url = urlparse(self.path)
        q = parse_qs(url.query)
        body = {}
        if method == "POST":
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        p = url.path
        try:
            if method == "GET" and p == "/api/detections":
                return self.answer(200, detections(q))
            if method == "GET" and p == "/api/detections/signed":
                return self.answer(200, {"rows": [rows(d) for d in DETECTIONS]}, [("X-PQC-Integrity", "NONE")])
            if method == "GET" and p == "/api/sources/health":
                return self.answer(200, health())
            if method == "POST" and p == "/api/reports":
                return self.answer(200, report(body))
            if method == "GET" and p == "/api/reports/corroboration":
                return self.answer(200, corroboration(q))
            m = re.fullmatch(r"/api/devices/([^/]+)/reputation", p)
            if method == "GET" and m:
                return self.answer(200, reputation(m.group(1)))
            if method == "POST" and p == "/api/v2/watch-areas/sync":
                return self.answer(200, sync(body))
            self.answer(404, {"error": "not found"})
        except (KeyError, ValueError) as e:
            self.answer(400, {"error": str(e)})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main():
    with open(sys.argv[1]) as f:
        for d in json.load(f)["detections"]:
            DETECTIONS.append({"id": d["id"], "lat": d["lat"], "lon": d["lon"], "source": d["source"],
                               "t": STARTED - 60 * d.get("age_min", 0)})
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
    print("backend stand-in on http://127.0.0.1:%d/ with %d detections" % (port, len(DETECTIONS)), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the app's API server (not the real one): serves trend, list/hot, favor, search/all
and the song files on this machine, from data/songs.json and the .gp5 files in data/.

    python3 stubs/api_server.py [PORT]      # port 18080 unless given

Pages are 'count' songs after the song whose id is 'last_id' ("" = the first page). list/hot and
favor give last_id inside data, search/all at the top level, as the app reads them.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load():
    with open(os.path.join(DATA, "songs.json"), encoding="utf-8") as f:
        return json.load(f)


def page(songs, params):
    last_id = params.get("last_id", "")
    count = int(params.get("count") or 10)
    ids = [s["id"] for s in songs]
    start = 0 if last_id == "" else (ids.index(last_id) + 1 if last_id in ids else len(ids))
    part = songs[start:start + count]
    return part, (part[-1]["id"] if part else last_id)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        self.answer(url.path.strip("/"), {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self.answer(urlsplit(self.path).path.strip("/"), {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def answer(self, path, params):
        if path.startswith("files/"):
            return self.send_file(os.path.basename(path))
        data = load()
        songs = data["songs"]
        if path == "trend" and self.command == "GET":
            return self.send_json({"error": 0, "data": {"trend": data["trend"]}})
        if path == "list/hot" and self.command == "GET":
            part, last = page(sorted(songs, key=lambda s: -s["play_count"]), params)
            return self.send_json({"error": 0, "data": {"songs": self.out(part), "last_id": last}})
        if path == "favor" and self.command == "GET":
            part, last = page([s for s in songs if s["id"] in data["favorites"]], params)
            return self.send_json({"error": 0, "data": {"songs": self.out(part), "last_id": last}})
        if path == "search/all" and self.command == "POST":
            kw = params.get("kw", "").strip().lower()
            part, last = page([s for s in songs if kw in s["song"].lower() or kw in s["artist"].lower()], params)
            return self.send_json({"error": 0, "data": {"songs": self.out(part)}, "last_id": last})
        self.send_json({"error": 1, "msg": "not found"}, 404)

    def out(self, songs):
        base = "http://%s/files/" % self.headers.get("Host", "localhost")
        return [{"id": s["id"], "gtp": base + s["file"], "song": s["song"], "artist": s["artist"],
                 "artist_img": "", "play_count": s["play_count"]} for s in songs]

    def send_json(self, obj, status=200):
        self.send(status, "application/json; charset=utf-8", json.dumps(obj).encode("utf-8"))

    def send_file(self, name):
        path = os.path.join(DATA, name)
        if not name.endswith(".gp5") or not os.path.isfile(path):
            return self.send_json({"error": 1, "msg": "no such file"}, 404)
        with open(path, "rb") as f:
            self.send(200, "application/octet-stream", f.read())

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    print("API stand-in on port %d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

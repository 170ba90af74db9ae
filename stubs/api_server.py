#!/usr/bin/env python3
"""Stand-in for EvdeRo's HTTP API server, which can't be had here: serves the active loads from
active_loads.json beside this file (read anew on each request, so edits show at once), takes
offers and driver points and records them, one JSON object a line, in records.jsonl beside it.

    python3 stubs/api_server.py [port]      (listens on 127.0.0.1, port 8080 by default)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs

HERE = Path(__file__).resolve().parent
LOADS = HERE / "active_loads.json"
RECORDS = HERE / "records.jsonl"


def active_loads():
    return json.loads(LOADS.read_text(encoding="utf-8"))


def record(kind, fields):
    with RECORDS.open("a", encoding="utf-8") as out:
        out.write(json.dumps({"kind": kind, "time": int(time.time()), **fields}, ensure_ascii=False) + "\n")


def offer(form):
    load_id = form.get("load_id", "").strip()
    phone = form.get("phone", "").strip()
    if load_id not in {str(load.get("id", "")).strip() for load in active_loads()}:
        return {"ok": False, "message": "Груз не найден"}
    if not phone:
        return {"ok": False, "message": "Укажите телефон"}
    record("offer", form)
    return {"ok": True, "message": "Отклик отправлен"}


def driver_point(form):
    if not form.get("token", "").strip():
        return {"ok": False, "message": "Нет токена"}
    try:
        float(form["lat"]), float(form["lon"])
    except (KeyError, ValueError):
        return {"ok": False, "message": "Неверные координаты"}
    record("driver_point", form)
    return {"ok": True, "message": None}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0] == "/api/active-loads":
            self.answer(200, active_loads())
        else:
            self.answer(404, {"ok": False, "message": "Not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        query = parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)
        form = {key: values[0] for key, values in query.items()}
        routes = {"/api/offers": offer, "/api/driver-point": driver_point}
        route = routes.get(self.path.split("?")[0])
        if route is None:
            self.answer(404, {"ok": False, "message": "Not found"})
        else:
            self.answer(200, route(form))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"EvdeRo API stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

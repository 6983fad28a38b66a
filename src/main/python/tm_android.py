"""The taller behind the app: the shop's orders in SQLite, served with its page on 127.0.0.1."""
import functools
import http.cookies
import http.server
import json
import os
import sqlite3
import threading
import time
import urllib.error
import urllib.request

SYNC_URL = os.environ.get("TM_SYNC_URL", "http://sync.example/dorrovel-sync")
_taller = None  # the first main's settings, which the sync functions work on


def _db(taller):
    return sqlite3.connect(os.path.join(taller["data"], "taller.db"))


def _select(db, where, args):
    rows = db.execute("SELECT number, client, device, fault, created FROM orders WHERE " + where
                      + " ORDER BY number DESC", args)
    return [dict(zip(("number", "client", "device", "fault", "created"), row)) for row in rows]


def _orders(taller):
    db = _db(taller)
    try:
        return _select(db, "tenant = ?", (taller["tenant"],))
    finally:
        db.close()


def _emit(taller, client, device, fault):
    db = _db(taller)
    try:
        with db:
            # One statement picks the next number and stores the order, so two requests at once
            # can't take the same number.
            row = db.execute("INSERT INTO orders SELECT COALESCE(MAX(number), 0) + 1, ?, ?, ?, ?, ?"
                             " FROM orders WHERE tenant = ?",
                             (taller["tenant"], client, device, fault, int(time.time()),
                              taller["tenant"])).lastrowid
        return _select(db, "rowid = ?", (row,))[0]
    finally:
        db.close()


class _Handler(http.server.SimpleHTTPRequestHandler):
    def _allowed(self):
        cookie = http.cookies.SimpleCookie(self.headers.get("Cookie", ""))
        if "tm" in cookie and cookie["tm"].value == self.server.taller["token"]:
            return True
        self._json(403, {"message": "Acceso denegado."})
        return False

    def _json(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_head(self):
        return super().send_head() if self._allowed() else None

    def do_GET(self):
        if self.path != "/api/orders":
            super().do_GET()
        elif self._allowed():
            taller = self.server.taller
            self._json(200, {"name": taller["name"], "orders": _orders(taller)})

    def do_POST(self):
        if not self._allowed():
            return
        if self.path != "/api/orders":
            return self._json(404, {"message": "No encontrado."})
        taller = self.server.taller
        length = int(self.headers.get("Content-Length") or 0)
        form = json.loads(self.rfile.read(length) or b"{}")
        client, device, fault = (str(form.get(name) or "").strip()
                                 for name in ("client", "device", "fault"))
        if 0 <= taller["limit"] < time.time():
            return self._json(403, {"message": "La licencia ya no permite emitir órdenes."})
        if not client or not device:
            return self._json(400, {"message": "Indica el cliente y el equipo."})
        self._json(200, _emit(taller, client, device, fault))


def main(data, web, port, tenant_id, token, tenant_name, emit_limit):
    """Starts the taller's server and returns the port it bound."""
    global _taller
    taller = {"data": data, "tenant": tenant_id, "token": token, "name": tenant_name,
              "limit": emit_limit}
    db = _db(taller)
    db.execute("CREATE TABLE IF NOT EXISTS orders (number INTEGER, tenant TEXT, client TEXT,"
               " device TEXT, fault TEXT, created INTEGER)")
    db.close()
    handler = functools.partial(_Handler, directory=web)
    try:
        server = http.server.ThreadingHTTPServer(("127.0.0.1", port), handler)
    except OSError:
        server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), handler)
    server.taller = taller
    threading.Thread(target=server.serve_forever, daemon=True).start()
    if _taller is None:
        _taller = taller
    return server.server_address[1]


def _post(path, body):
    request = urllib.request.Request(SYNC_URL + path, json.dumps(body).encode("utf-8"),
                                     {"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(request, timeout=15) as reply:
            return reply.status, json.load(reply)
    except urllib.error.HTTPError as error:
        return error.code, json.load(error)


def _sync_file():
    return os.path.join(_taller["data"], "sync.json")


def _sync():
    """The sync account and state; None with no account."""
    if not os.path.exists(_sync_file()):
        return None
    with open(_sync_file()) as source:
        return json.load(source)


def _save_sync(sync):
    with open(_sync_file(), "w") as output:
        json.dump(sync, output)


def account(email, key):
    status, reply = _post("/account", {"email": email, "key": key, "tenant": _taller["tenant"]})
    if status == 200:
        _save_sync({"email": email, "key": key, "state": "ok"})
    return reply.get("message", "")


def sync_state():
    sync = _sync()
    return sync["state"] if sync else "off"


def sync_now():
    sync = _sync()
    if not sync:
        return
    try:
        status, _ = _post("/push", {"email": sync["email"], "key": sync["key"],
                                    "tenant": _taller["tenant"], "orders": _orders(_taller)})
        sync["state"] = "ok" if status == 200 else "error"
    except (OSError, ValueError):
        sync["state"] = "error"
    _save_sync(sync)

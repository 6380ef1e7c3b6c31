#!/usr/bin/env python3
"""Stand-in for the staff portal (portal.example) and the attendance server (attendance.example).

Serves HTTPS on this machine's port 443 for both names, with the routes the app calls, answering
from the run's data file (a copy of portal.json): the released build, and the users with their
session cookie, CSRF token, enrolled face template, bound device key and whether they may manage
their devices (can_manage_device, false unless set).
Usage: portal.py RUN_DIR (holding cert.pem, key.pem and portal.json).
"""
import hashlib, json, os, secrets, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUN_DIR = sys.argv[1]
DATA = os.path.join(RUN_DIR, "portal.json")
lock = threading.Lock()


def load():
    with open(DATA) as f:
        return json.load(f)


def save(data):
    with open(DATA + ".new", "w") as f:
        json.dump(data, f, indent=2)
    os.replace(DATA + ".new", DATA)


class Portal(BaseHTTPRequestHandler):
    def answer(self, status, body):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path.split("?")[0] == "/nd/app_version.php":
            return self.answer(200, load()["release"])
        self.answer(404, {"ok": False, "error": "Tidak ditemukan."})

    def do_POST(self):
        if self.path != "/absensi/api/native_session.php":
            return self.answer(404, {"ok": False, "error": "Tidak ditemukan."})
        with lock:
            data = load()
            cookies = [c.strip() for c in self.headers.get("Cookie", "").split(";")]
            user = next((u for u in data["users"] if u["cookie"] in cookies), None)
            if user is None:
                return self.answer(401, {"ok": False, "error": "Sesi login habis. Login kembali."})
            if self.headers.get("X-Kanaka-CSRF") != user["csrf"]:
                return self.answer(403, {"ok": False, "error": "Token keamanan tidak valid. Muat ulang halaman."})
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            key = body.get("public_key", "")
            if body.get("type") not in ("in", "out") or "BEGIN PUBLIC KEY" not in key:
                return self.answer(400, {"ok": False, "error": "Permintaan sesi tidak valid."})
            if user.get("device_key") is None:
                user["device_key"] = key
                save(data)
            elif user["device_key"] != key:
                return self.answer(409, {"ok": False, "error_code": "DEVICE_BINDING_MISMATCH",
                                         "error": "Perangkat berbeda. Absensi hanya dari perangkat yang terdaftar.",
                                         "can_manage_device": user.get("can_manage_device", False)})
        now = int(time.time())
        self.answer(200, {"ok": True, "nonce": secrets.token_hex(16), "key_id": hashlib.sha256(key.encode()).hexdigest()[:16],
                          "server_time": now, "expires_at": now + 60, "template": user["template"],
                          "model": "minivision-83329c97"})


server = ThreadingHTTPServer(("127.0.0.1", 443), Portal)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(RUN_DIR, "cert.pem"), os.path.join(RUN_DIR, "key.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()

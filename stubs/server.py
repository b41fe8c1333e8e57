#!/usr/bin/env python3
"""Stand-in for the show server (Python 3 standard library only): serves the demo show to the app.

Usage: python3 stubs/server.py PORT      (listens on 127.0.0.1:PORT)

It builds the show's SQLite database from stubs/show/demo.sql at start and answers the paths the
app calls on its server setting (SyncEngine.getServerUrl: the "Prefs" settings staging=true and
customStagingAPIUrl=http://127.0.0.1:PORT):
  GET  /api/{abbr}/data/currentVersion  {"version", "size", "serverTime", "android": {"version", "required"}}
  GET  /api/{abbr}/data/show            the show record (stubs/show/show.json)
  GET  /api/{abbr}/data/theme           the theme JSON (stubs/show/theme.json + templates/*.html)
  GET  /api/{abbr}/data/translations    {language: {key or "{context}key": text}}
  GET  /api/{abbr}/data/database        the SQLite database
  GET  /api/{abbr}/data/people          [] (no extra people)
  POST /api/{abbr}/users                {"fmid": ...}
  GET  /resources/{abbr}/{file}         theme and show graphics (stubs/show/resources)
  GET  /groups/{slug}                   the group's shell data
An unknown show or group answers 404 {"error": "... does not exist"}. Sign-in, friend codes and
unlock codes are refused, whatever the code. "$SERVER" in the JSON files becomes this server's URL.
"""
import hashlib
import json
import os
import re
import sqlite3
import sys
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SHOW_DIR = os.path.join(HERE, "show")
SHOWS = {"demo", "demo-locked"}  # show abbreviations served; "demo-locked" is the demo show, locked
GROUPS = {"demo-group": "demo"}  # group slug -> the show whose data the group's shell uses
APP_VERSIONS = {"version": "1.0", "required": "1.0"}


def build_database():
    with tempfile.TemporaryDirectory(prefix="fm-demo-") as tmp:
        path = os.path.join(tmp, "demo_db.sqlite3")
        db = sqlite3.connect(path)
        db.executescript(read("demo.sql"))
        db.commit()
        db.close()
        with open(path, "rb") as f:
            return f.read()


def read(name):
    with open(os.path.join(SHOW_DIR, name), encoding="utf-8") as f:
        return f.read()


def theme_json():
    theme = json.loads(read("theme.json"))
    tdir = os.path.join(SHOW_DIR, "templates")
    for name in sorted(os.listdir(tdir)):
        if name.endswith(".html"):
            theme["defaults"]["templates"][name[:-5]] = read(os.path.join("templates", name))
    return json.dumps(theme)


DATABASE = build_database()
VERSION = hashlib.md5(DATABASE + theme_json().encode() + read("show.json").encode()
                      + read("translations.json").encode()).hexdigest()[:12]


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", self.server_address_text)

    def send(self, code, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.replace("$SERVER", self.base()).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def not_found(self, what="Page"):
        self.send(404, {"error": what + " does not exist"})

    def do_GET(self):
        path = urlparse(self.path).path
        m = re.fullmatch(r"/api/([^/]+)/data/([^/]+)", path)
        if m:
            abbr, what = m.groups()
            if abbr not in SHOWS and abbr not in GROUPS:
                return self.not_found("Show")
            if what == "currentVersion":
                return self.send(200, {"version": VERSION, "size": len(DATABASE),
                                       "serverTime": int(time.time()), "android": APP_VERSIONS})
            if what == "show":
                show = json.loads(read("show.json"))
                show["locked"] = show["locked"] or abbr == "demo-locked"
                return self.send(200, show)
            if what == "theme":
                return self.send(200, theme_json())
            if what == "translations":
                return self.send(200, read("translations.json"))
            if what == "database":
                return self.send(200, DATABASE, "application/x-sqlite3")
            if what == "people":
                return self.send(200, [])
            return self.not_found()
        m = re.fullmatch(r"/resources/([^/]+)/([\w.-]+)", path)
        if m and os.path.isfile(os.path.join(SHOW_DIR, "resources", m.group(2))):
            with open(os.path.join(SHOW_DIR, "resources", m.group(2)), "rb") as f:
                return self.send(200, f.read(), "image/png")
        m = re.fullmatch(r"/groups/([^/]+)", path)
        if m:
            if m.group(1) not in GROUPS:
                return self.not_found("Group")
            show = json.loads(read("show.json"))
            return self.send(200, {
                "name": "Talnora Demo Group",
                "settings": {"tabbar-config": []},
                "android": APP_VERSIONS,
                "shows": [{"abbreviation": GROUPS[m.group(1)], "name": show["name"], "group": "Upcoming",
                           "icon": "$SERVER/resources/demo/logo.png", "startDate": show["startDate"],
                           "endDate": show["endDate"], "locked": show["locked"],
                           "description": "The demo show", "lockdata": {}}]})
        m = re.fullmatch(r"/([^/]+)/(.+)", path)
        if not m or m.group(1) not in SHOWS:
            return self.not_found()
        abbr, rest = m.groups()
        if rest.startswith("unlock/"):
            return self.send(403, {"result": "denied", "message": "Invalid unlock code"})
        if rest == "android/linkAccount":
            return self.send(200, {"error": True, "message": "Invalid username or password"})
        if rest == "android/acceptFriend":
            return self.send(404, "Invalid friend code", "text/plain")
        if rest == "ars_poll":
            return self.send(200, {"error": "No open questions"})
        if re.fullmatch(r"attendees/[^/]*/schedules/[^/]+/checkin", rest):
            return self.send(200, "<html><body><p>Session check-in is not available for the demo show.</p></body></html>",
                             "text/html")
        if rest == "lockdatalogo":
            with open(os.path.join(SHOW_DIR, "resources", "logo.png"), "rb") as f:
                return self.send(200, f.read(), "image/png")
        if rest == "android":
            return self.send(200, "<html><body><p>The demo app has no download.</p></body></html>", "text/html")
        return self.not_found()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        path = urlparse(self.path).path
        m = re.fullmatch(r"/api/([^/]+)/users", path)
        if m and (m.group(1) in SHOWS or m.group(1) in GROUPS):
            try:
                device = json.loads(body or b"{}").get("device_id", "")
            except ValueError:
                device = ""
            return self.send(200, {"fmid": "demo-" + hashlib.md5(device.encode()).hexdigest()[:10]})
        m = re.fullmatch(r"/([^/]+)/(ars_ask_question|ars_submit|pictures/upload)", path)
        if m and m.group(1) in SHOWS:
            return self.send(200, {"success": True, "result": "OK"})  # accepted and discarded
        return self.not_found()

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: " + (fmt % args) + "\n")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    Handler.server_address_text = "127.0.0.1:%d" % port
    print("stub-server: demo show on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

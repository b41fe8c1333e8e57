#!/usr/bin/env python3
"""Stand-in for the show server (Python 3 standard library only): serves the demo show to the app.

Usage: python3 stubs/server.py PORT [SQL]      (listens on 127.0.0.1:PORT)

It builds the show's SQLite database from the SQL script (stubs/show/demo.sql, or the file SQL) at
start, and anew, as a new data version, when the script has changed at a currentVersion call (a
test adds show data to its copy of the script this way). It answers the paths the app calls on its
server setting (SyncEngine.getServerUrl: the "Prefs" settings staging=true and
customStagingAPIUrl=http://127.0.0.1:PORT):
  GET  /api/{abbr}/data/currentVersion  {"version", "size", "serverTime", "android": {"version", "required"}}
  GET  /api/{abbr}/data/show            the show record (stubs/show/show.json)
  GET  /api/{abbr}/data/theme           the theme JSON (stubs/show/theme.json + templates/*.html)
  GET  /api/{abbr}/data/translations    {language: {key or "{context}key": text}}
  GET  /api/{abbr}/data/database        the SQLite database
  GET  /api/{abbr}/data/people          the people who registered after the data was built (PEOPLE)
  POST /api/{abbr}/users                {"fmid": ...}
  GET  /resources/{abbr}/{file}         theme and show graphics (stubs/show/resources)
  GET  /groups/{slug}                   the group's shell data: its shows, tab bar and settings
                                        (groups demo-group and demo-forced, whose forcedShowCode is demo)
  GET  /groups/{slug}/news              a web page of the group (the shell's web page tab)
  GET  /{abbr}/ars_poll?schedule_id=..  {"status": "OK", "question_id"} for a schedule with audience
                                        response, else {"error": "No open questions"}
  POST /{abbr}/ars_submit, /ars_ask_question  {"success": true}
  GET  /api/{abbr}/globalActivity?page=N&limit=M   the activity feed: {"pages", "activities": [entry]},
                                        entry {"id", "name", "message", "image" (URL or null), "date"}
  POST /api/{abbr}/globalActivity       {"fmid", "message"}: a comment for the feed
  POST /{abbr}/pictures/upload?fmid=F   multipart "caption" and "image": a picture for the feed
  GET  /handouts/{name}.pdf             a handout file (a one-page PDF)
  GET  /pages/venue.html                a web page (the dashboard's "Venue" link)
  GET  /{abbr}/attendees/{fmid}/schedules/{id}/checkin   the check-in confirmation page
  GET, POST /{abbr}/surveys/{id}        a survey's form page; its answer page
An unknown show or group answers 404 {"error": "... does not exist"}. Sign-in and unlock codes are
refused, whatever the code; GET /{abbr}/android/acceptFriend?token=CODE answers "OK" for a demo
person's friend code (people.friendCode in demo.sql), else 404 "Invalid friend code". "$SERVER" in the JSON files becomes this server's URL.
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
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SHOW_DIR = os.path.join(HERE, "show")
SHOWS = {"demo", "demo-locked", "demo-abstracts-locked"}  # show abbreviations served; "demo-locked" is the demo show, locked
# "demo-abstracts-locked": the demo show with its abstracts feature locked
# group slug -> its shows; a group's shell uses the demo data; "demo-forced" forces its users into the demo show
GROUPS = {"demo-group": ["demo", "demo-locked"], "demo-forced": ["demo", "demo-locked"]}
APP_VERSIONS = {"version": "1.0", "required": "1.0"}


BASE = "http://127.0.0.1:%s" % (sys.argv[1] if len(sys.argv) > 1 else 8765)  # this server's URL
SQL_FILE = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(SHOW_DIR, "demo.sql")
# The global activity feed, newest first; posts and uploaded pictures are added at the front.
FEED = [{"id": "gaf-2", "name": "Ada Moreno", "message": "The robotics hall opens at 9.", "image": None,
         "date": 1799766000},
        {"id": "gaf-1", "name": "Talnora Demo Expo", "message": "Welcome to the show!", "image": None,
         "date": 1799762400}]
PICTURES = {}  # uploaded picture id -> JPEG bytes
# A one-page PDF: the file of every handout under /handouts/.
HANDOUT_PDF = (b"%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
               b"3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")


def add_feed_entry(fmid, message, image=None):
    FEED.insert(0, {"id": "gaf-%d" % (len(FEED) + 1), "name": "Attendee " + (fmid or ""), "message": message,
                    "image": image, "date": int(time.time())})


def build_database():
    with tempfile.TemporaryDirectory(prefix="fm-demo-") as tmp:
        path = os.path.join(tmp, "demo_db.sqlite3")
        db = sqlite3.connect(path)
        db.executescript(SQL.replace("$SERVER", BASE))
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


def load_data():
    """Builds the database and the data version when the SQL script is new or has changed."""
    global SQL, DATABASE, VERSION
    if read(SQL_FILE) != SQL:
        SQL = read(SQL_FILE)
        DATABASE = build_database()
        VERSION = hashlib.md5(DATABASE + theme_json().encode() + read("show.json").encode()
                              + read("translations.json").encode()).hexdigest()[:12]


SQL = None
load_data()
ARS_DB = sqlite3.connect(":memory:")
ARS_DB.executescript(read("demo.sql"))
ARS_SCHEDULES = {r[0] for r in ARS_DB.execute("SELECT serverId FROM schedules WHERE audienceResponseEnabled <> 0")}
FRIEND_CODES = {r[0] for r in ARS_DB.execute("SELECT friendCode FROM people WHERE friendCode IS NOT NULL")}
# People sync: attendees who registered after the show data was built.
PEOPLE = [{"serverId": "per-4", "name": "Grace Lindqvist", "sortText": "lindqvist", "photoUrl": None, "attendee_id": "att-4"}]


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
                load_data()
                return self.send(200, {"version": VERSION, "size": len(DATABASE),
                                       "serverTime": int(time.time()), "android": APP_VERSIONS})
            if what == "show":
                show = json.loads(read("show.json"))
                show["locked"] = show["locked"] or abbr == "demo-locked"
                if abbr == "demo-abstracts-locked":
                    show["lockedFeatures"]["abstracts"] = True
                return self.send(200, show)
            if what == "theme":
                return self.send(200, theme_json())
            if what == "translations":
                return self.send(200, read("translations.json"))
            if what == "database":
                return self.send(200, DATABASE, "application/x-sqlite3")
            if what == "people":
                return self.send(200, PEOPLE)
            return self.not_found()
        m = re.fullmatch(r"/api/([^/]+)/globalActivity", path)
        if m and m.group(1) in SHOWS:
            q = parse_qs(urlparse(self.path).query)
            page, limit = int(q.get("page", ["1"])[0]), max(1, int(q.get("limit", ["100"])[0]))
            return self.send(200, {"pages": max(1, -(-len(FEED) // limit)),
                                   "activities": FEED[(page - 1) * limit:page * limit]})
        if path == "/pages/venue.html":
            return self.send(200, "<html><head><title>Venue</title></head><body><h1>McCormick Place</h1>"
                             "<p>2301 S King Dr, Chicago. Halls A and B.</p></body></html>", "text/html")
        m = re.fullmatch(r"/handouts/([\w.-]+\.pdf)", path)
        if m:
            return self.send(200, HANDOUT_PDF, "application/pdf")
        m = re.fullmatch(r"/[^/]+/pictures/(\d+)\.jpg", path)
        if m and int(m.group(1)) in PICTURES:
            return self.send(200, PICTURES[int(m.group(1))], "image/jpeg")
        m = re.fullmatch(r"/resources/([^/]+)/([\w.-]+)", path)
        if m and os.path.isfile(os.path.join(SHOW_DIR, "resources", m.group(2))):
            with open(os.path.join(SHOW_DIR, "resources", m.group(2)), "rb") as f:
                return self.send(200, f.read(), "image/png")
        m = re.fullmatch(r"/groups/([^/]+)(/news)?", path)
        if m:
            if m.group(1) not in GROUPS:
                return self.not_found("Group")
            if m.group(2):
                return self.send(200, "<html><head><title>Group news</title></head><body><h1>Group news</h1>"
                                 "<p>Registration for every show of the group is open.</p>"
                                 "<a href=\"?page=2\">More news</a></body></html>", "text/html")
            show = json.loads(read("show.json"))
            tab = lambda target, caption, image: {"target": target, "caption": caption, "image": image}
            return self.send(200, {
                "name": "Talnora Demo Group",
                "settings": {"forcedShowCode": "demo" if m.group(1) == "demo-forced" else "", "forcedRepeatPeriod": 5, "tabbar-config": [
                    tab("selectShow", "Shows", "shows.png"), tab("about", "About", "about.png"),
                    tab("$SERVER/groups/%s/news" % m.group(1), "News", "news.png")]},
                "android": APP_VERSIONS,
                "shows": [{"abbreviation": abbr, "name": show["name"] + (" (locked)" if abbr == "demo-locked" else ""),
                           "group": "Upcoming Shows", "icon": "$SERVER/resources/demo/logo.png",
                           "startDate": show["startDate"], "endDate": show["endDate"],
                           "locked": show["locked"] or abbr == "demo-locked",
                           "description": "The demo show" + (", locked: it asks for an unlock code" if abbr == "demo-locked" else ""),
                           "lockdata": {}} for abbr in GROUPS[m.group(1)]]})
        m = re.fullmatch(r"/([^/]+)/(.+)", path)
        if not m or m.group(1) not in SHOWS:
            return self.not_found()
        abbr, rest = m.groups()
        if rest.startswith("unlock/"):
            return self.send(403, {"result": "denied", "message": "Invalid unlock code"})
        if rest == "android/linkAccount":
            return self.send(200, {"error": True, "message": "Invalid username or password"})
        if rest == "android/acceptFriend":
            if parse_qs(urlparse(self.path).query).get("token", [""])[0].upper() in FRIEND_CODES:
                return self.send(200, "OK", "text/plain")
            return self.send(404, "Invalid friend code", "text/plain")
        if rest == "ars_poll":  # a schedule with audience response has its one question open
            schedule = parse_qs(urlparse(self.path).query).get("schedule_id", [""])[0]
            if schedule in ARS_SCHEDULES:
                return self.send(200, {"status": "OK", "question_id": "q-" + schedule})
            return self.send(200, {"error": "No open questions"})
        if re.fullmatch(r"attendees/[^/]*/schedules/[^/]+/checkin", rest):
            return self.send(200, "<html><body><p>You are checked in to this session.</p></body></html>", "text/html")
        m = re.fullmatch(r"surveys/([\w-]+)", rest)
        if m:
            return self.send(200, "<html><body><form method=\"post\"><p>How useful was this session?</p>"
                             "<p><input type=\"radio\" name=\"q1\" value=\"5\"> Very <input type=\"radio\" name=\"q1\" value=\"1\"> Not</p>"
                             "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>", "text/html")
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
        if re.fullmatch(r"/(demo|demo-locked)/surveys/[\w-]+", path):
            return self.send(200, "<html><body><p>Thank you for your answers.</p></body></html>", "text/html")
        m = re.fullmatch(r"/api/([^/]+)/globalActivity", path)
        if m and m.group(1) in SHOWS:
            post = json.loads(body or b"{}")
            add_feed_entry(post.get("fmid"), post.get("message", ""))
            return self.send(200, {"success": True})
        m = re.fullmatch(r"/([^/]+)/pictures/upload", path)
        if m and m.group(1) in SHOWS:
            # multipart/form-data: an optional "caption" part and the "image" part (JPEG)
            boundary = self.headers.get("Content-Type", "").split("boundary=")[-1].encode()
            parts = {}
            for part in body.split(b"--" + boundary):
                head, _, data = part.partition(b"\r\n\r\n")
                name = re.search(rb'name="(\w+)"', head)
                if name:
                    parts[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
            if not parts.get("image"):
                return self.send(400, {"success": False, "error": "No image"})
            PICTURES[len(PICTURES) + 1] = parts["image"]
            add_feed_entry(parse_qs(urlparse(self.path).query).get("fmid", [""])[0],
                           parts.get("caption", b"").decode("utf-8", "replace"),
                           "%s/%s/pictures/%d.jpg" % (BASE, m.group(1), len(PICTURES)))
            return self.send(200, {"success": True, "result": "OK"})
        m = re.fullmatch(r"/([^/]+)/(ars_ask_question|ars_submit)", path)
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

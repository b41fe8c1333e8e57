#!/usr/bin/env python3
"""Stand-in for the show server (Python 3 standard library only): serves the demo show to the app.

Usage: python3 stubs/server.py PORT [SQL]      (listens on 127.0.0.1:PORT)

It builds the show's SQLite database, and the tables its answers read, from the SQL script
(stubs/show/demo.sql, or the file SQL) at start, and anew, as a new data version, when the script
has changed at a currentVersion call (a test adds show data to its copy of the script this way).
It answers the paths the app calls on its server setting (SyncEngine.getServerUrl: the "Prefs"
settings staging=true and customStagingAPIUrl=http://127.0.0.1:PORT):
  GET  /api/{abbr}/data/currentVersion  {"version", "size", "serverTime", "android": {"version", "required"}}
                                        (the app versions: 1.0, the manifest's; 2.0 for the show "demo-update")
  GET  /api/{abbr}/data/show            the show record (stubs/show/show.json)
  GET  /api/{abbr}/data/theme           the theme JSON (stubs/show/theme.json + templates/*.html)
  GET  /api/{abbr}/data/translations    {language: {key or "{context}key": text}}
  GET  /api/{abbr}/data/database        the SQLite database
  GET  /api/{abbr}/data/people?fmid=F  {"people": the attendees who registered after the data was built,
                                        "friends": F's friends [{"serverId" (attendee id), "name"}],
                                        "activities": those friends' activities} (stubs/show/people.json)
  POST /api/{abbr}/users                the user's information: {"device_id", "install_id", "fmid" ("" at
                                        first), "profile", "actions", "readAlerts", "readGeofencedAlerts",
                                        ...}; registers a new user (an unknown fmid) or updates one, keeps
                                        the profile, adds the actions and read alerts; answers {"fmid"}
  GET  /resources/{abbr}/{file}         theme and show graphics, audio and video (stubs/show/resources)
  GET  /groups/{slug}                   the group's shell data: its shows, tab bar and settings
                                        (groups demo-group and demo-forced, whose forcedShowCode is demo)
  GET  /groups/{slug}/news              a web page of the group (the shell's web page tab)
  GET  /{abbr}/ars_poll?schedule_id=..  {"status": "OK", "question_id"} for a schedule with audience
                                        response while its session runs (its one question is open then),
                                        else {"error": "No open questions"}
  POST /{abbr}/ars_submit?fmid&id&response   a registered user's answer to an open question: recorded,
                                        {"success": true}; else 404 {"success": false, "error"}
  POST /{abbr}/ars_ask_question?fmid&schedule_id&question   a registered user's question to a
                                        schedule that takes questions: recorded, as above
  GET  /api/{abbr}/globalActivity?page=N&limit=M   the activity feed: {"pages", "activities": [entry]},
                                        entry {"id", "name", "message", "image" (URL or null), "date"}
  POST /api/{abbr}/globalActivity       {"fmid", "message"}: a registered user's comment for the feed
  POST /{abbr}/pictures/upload?fmid=F   multipart "caption" and "image": a registered user's picture
                                        (the feed names the poster by the profile the user sent)
  GET  /handouts/{name}.pdf             a handout the show data names (a one-page PDF), else 404
  GET  /pages/venue.html                a web page (the dashboard's "Venue" link)
  GET  /pages/loginhelp.html            a web page (the onlineProfileLoginHelp screen's link)
  GET  /{abbr}/attendees/{fmid}/schedules/{id}/checkin   a registered user's check-in to a schedule
                                        whose session has check-in enabled: recorded, the confirmation
                                        page; else 404
  GET, POST /{abbr}/surveys/{id}?otherId&fmid   the form of a survey the show data names (a
                                        schedule's or session's survey_id attribute), else 404; the
                                        posted answers are recorded, and a thank-you page answers
  GET  /{abbr}/android/acceptFriend?device_id&install_id&token=CODE   "OK" for a demo person's friend
                                        code (people.friendCode in demo.sql): the person becomes a friend
                                        of the user registered with that device and install id (403
                                        for none); another code: 404 "Invalid friend code"
An unknown show or group answers 404 {"error": "... does not exist"}. Sign-in and unlock codes are
refused, whatever the code. What users send is kept in memory while the server runs. "$SERVER" in
the JSON files becomes this server's URL.
"""
import hashlib
import html
import json
import mimetypes
import os
import re
import sqlite3
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SHOW_DIR = os.path.join(HERE, "show")
SHOWS = {"demo", "demo-locked", "demo-abstracts-locked", "demo-update"}  # show abbreviations served; "demo-locked" is the demo show, locked
# "demo-abstracts-locked": the demo show with its abstracts feature locked; "demo-update": the demo show
# announcing a newer app version that is required (NEWER_APP_VERSIONS)
# group slug -> its shows; a group's shell uses the demo data; "demo-forced" forces its users into the demo show
GROUPS = {"demo-group": ["demo", "demo-locked"], "demo-forced": ["demo", "demo-locked"]}
APP_VERSIONS = {"version": "1.0", "required": "1.0"}
NEWER_APP_VERSIONS = {"version": "2.0", "required": "2.0"}


BASE = "http://127.0.0.1:%s" % (sys.argv[1] if len(sys.argv) > 1 else 8765)  # this server's URL
SQL_FILE = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(SHOW_DIR, "demo.sql")
# The global activity feed, newest first; posts and uploaded pictures are added at the front.
FEED = [{"id": "gaf-2", "name": "Ada Moreno", "message": "The robotics hall opens at 9.", "image": None,
         "date": 1799766000},
        {"id": "gaf-1", "name": "Talnora Demo Expo", "message": "Welcome to the show!", "image": None,
         "date": 1799762400}]
PICTURES = {}  # uploaded picture id -> JPEG bytes
# A one-page PDF: the file of every handout the show data names under /handouts/.
HANDOUT_PDF = (b"%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
               b"3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")


def add_feed_entry(fmid, message, image=None):
    profile = USERS[fmid]["profile"] or {}
    name = " ".join(filter(None, [profile.get("firstName"), profile.get("lastName")])) or "Attendee " + fmid
    FEED.insert(0, {"id": "gaf-%d" % (len(FEED) + 1), "name": name, "message": message,
                    "image": image, "date": int(time.time())})


def register(info):
    """Registers a new user (no or an unknown fmid) or updates one with what the app sent; returns the fmid."""
    with LOCK:
        user = USERS.get(info.get("fmid") or "")
        if user is None:
            fmid = "fm-%d" % (len(USERS) + 1)
            user = USERS[fmid] = {"fmid": fmid, "profile": None, "actions": [], "readAlerts": set(),
                                  "readGeofencedAlerts": set(), "friends": []}
        user["device_id"], user["install_id"] = info.get("device_id"), info.get("install_id")
        user["profile"] = info.get("profile") or user["profile"]
        user["actions"] += info.get("actions") or []
        user["readAlerts"] |= set(info.get("readAlerts") or [])
        user["readGeofencedAlerts"] |= set(info.get("readGeofencedAlerts") or [])
        return user["fmid"]


def user_of_device(query):
    """The user last registered with the request's device_id and install_id, or None."""
    ids = (query.get("device_id", [None])[0], query.get("install_id", [None])[0])
    found = [u for u in USERS.values() if (u["device_id"], u["install_id"]) == ids]
    return found[-1] if found else None


def people_answer(fmid):
    friends = [FRIENDS[a] for a in (USERS[fmid]["friends"] if fmid in USERS else [])]
    return {"people": PEOPLE_DATA["people"],
            "friends": [{"serverId": f["serverId"], "name": f["name"]} for f in friends],
            "activities": [dict(a, imageUrl=a.get("imageUrl"), lastUpdated=a["date"], fromName=f["name"], fromImageUrl=f["photoUrl"],
                                fromLink=None) for f in friends for a in PEOPLE_DATA["activities"] if a["fromId"] == f["serverId"]]}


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
    """Builds the database, the data version and the tables the answers read (from SHOW_DB, the
    served script's database) when the SQL script is new or has changed."""
    global SQL, DATABASE, VERSION, SHOW_DB, ARS_SCHEDULES, QUESTION_SCHEDULES, CHECKIN_SCHEDULES, SURVEYS, \
        FRIEND_CODES, FRIENDS, HANDOUTS
    if read(SQL_FILE) != SQL:
        SQL = read(SQL_FILE)
        DATABASE = build_database()
        VERSION = hashlib.md5(DATABASE + theme_json().encode() + read("show.json").encode()
                              + read("translations.json").encode()).hexdigest()[:12]
        SHOW_DB = sqlite3.connect(":memory:")
        SHOW_DB.executescript(SQL)
        # schedule serverId -> its session's start and end (epoch seconds), for the schedules with audience response
        ARS_SCHEDULES = {r[0]: (r[1], r[1] + r[2] * 60) for r in SHOW_DB.execute(
            "SELECT serverId, date, duration FROM schedules WHERE audienceResponseEnabled <> 0")}
        QUESTION_SCHEDULES = {r[0] for r in SHOW_DB.execute("SELECT serverId FROM schedules WHERE questionsEnabled <> 0")}
        # schedule serverId -> its session's title, for the schedules whose session has check-in enabled
        CHECKIN_SCHEDULES = dict(SHOW_DB.execute("SELECT schedules.serverId, title FROM schedules "
                                                 "JOIN sessions ON sessions.rowid = sessionId WHERE checkinEnabled <> 0"))
        # survey id -> the title of the session it asks about
        SURVEYS = dict(SHOW_DB.execute(
            "SELECT value, title FROM scheduleAttributes JOIN schedules ON schedules.rowid = scheduleId "
            "JOIN sessions ON sessions.rowid = sessionId WHERE name = 'survey_id' UNION "
            "SELECT value, title FROM sessionAttributes JOIN sessions ON sessions.rowid = sessionId WHERE name = 'survey_id'"))
        # friend code -> attendee id; attendee id -> the person as a friend
        FRIEND_CODES = dict(SHOW_DB.execute("SELECT friendCode, attendee_id FROM people WHERE friendCode IS NOT NULL"))
        FRIENDS = {r[0]: {"serverId": r[0], "name": r[1], "photoUrl": r[2]}
                   for r in SHOW_DB.execute("SELECT attendee_id, name, photoUrl FROM people WHERE friendCode IS NOT NULL")}
        HANDOUTS = set(re.findall(r"\$SERVER/handouts/([\w.-]+\.pdf)", SQL))  # the handouts the show data names


def open_questions():
    """The open questions' ids: a schedule with audience response has its one question open while its session runs."""
    now = time.time()
    return {"q-" + s for s, (start, end) in ARS_SCHEDULES.items() if start <= now < end}


SQL = None
load_data()
PEOPLE_DATA = json.loads(read("people.json"))  # the late registrations and the demo people's activities
LOCK = threading.Lock()
USERS = {}  # fmid -> {"fmid", "device_id", "install_id", "profile", "actions", "readAlerts", "readGeofencedAlerts", "friends"}
CHECKINS = set()  # (fmid, schedule serverId)
ARS_ANSWERS = {}  # (fmid, question id) -> the answer (it may change while the question is open)
ARS_QUESTIONS = []  # (fmid, schedule serverId, question)
SURVEY_ANSWERS = []  # {"survey", "otherId", "fmid", "answers"}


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
                                       "serverTime": int(time.time()),
                                       "android": NEWER_APP_VERSIONS if abbr == "demo-update" else APP_VERSIONS})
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
                return self.send(200, people_answer(parse_qs(urlparse(self.path).query).get("fmid", [""])[0]))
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
        if path == "/pages/loginhelp.html":
            return self.send(200, "<html><head><title>Signing In</title></head><body><h1>Signing In</h1><p>Sign in with the email "
                             "address and password of your show registration.</p></body></html>", "text/html")
        m = re.fullmatch(r"/handouts/([\w.-]+\.pdf)", path)
        if m and m.group(1) in HANDOUTS:
            return self.send(200, HANDOUT_PDF, "application/pdf")
        m = re.fullmatch(r"/[^/]+/pictures/(\d+)\.jpg", path)
        if m and int(m.group(1)) in PICTURES:
            return self.send(200, PICTURES[int(m.group(1))], "image/jpeg")
        m = re.fullmatch(r"/resources/([^/]+)/([\w.-]+)", path)
        if m and os.path.isfile(os.path.join(SHOW_DIR, "resources", m.group(2))):
            with open(os.path.join(SHOW_DIR, "resources", m.group(2)), "rb") as f:
                return self.send(200, f.read(), mimetypes.guess_type(m.group(2))[0] or "application/octet-stream")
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
        if rest == "android/acceptFriend":
            query = parse_qs(urlparse(self.path).query)
            friend = FRIEND_CODES.get(query.get("token", [""])[0].upper())
            if friend is None:
                return self.send(404, "Invalid friend code", "text/plain")
            user = user_of_device(query)
            if user is None:
                return self.send(403, "Unknown user", "text/plain")
            with LOCK:
                if friend not in user["friends"]:
                    user["friends"].append(friend)
            return self.send(200, "OK", "text/plain")
        if rest == "ars_poll":
            schedule = parse_qs(urlparse(self.path).query).get("schedule_id", [""])[0]
            if "q-" + schedule in open_questions():
                return self.send(200, {"status": "OK", "question_id": "q-" + schedule})
            return self.send(200, {"error": "No open questions"})
        m = re.fullmatch(r"attendees/([^/]*)/schedules/([^/]+)/checkin", rest)
        if m:
            fmid, schedule = m.groups()
            if fmid not in USERS or schedule not in CHECKIN_SCHEDULES:
                return self.send(404, "<html><body><p>Check-in is not available.</p></body></html>", "text/html")
            CHECKINS.add((fmid, schedule))
            return self.send(200, "<html><body><p>You are checked in to %s.</p></body></html>"
                             % html.escape(CHECKIN_SCHEDULES[schedule]), "text/html")
        m = re.fullmatch(r"surveys/([\w-]+)", rest)
        if m:
            if m.group(1) not in SURVEYS:
                return self.send(404, "<html><body><p>No such survey.</p></body></html>", "text/html")
            return self.send(200, "<html><body><form method=\"post\"><h1>%s</h1><p>How useful was this session?</p>"
                             "<p><input type=\"radio\" name=\"q1\" value=\"5\"> Very <input type=\"radio\" name=\"q1\" value=\"1\"> Not</p>"
                             "<p><input type=\"submit\" value=\"Send\"></p></form></body></html>"
                             % html.escape(SURVEYS[m.group(1)]), "text/html")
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
        query = parse_qs(urlparse(self.path).query)
        fmid = query.get("fmid", [""])[0]
        m = re.fullmatch(r"/api/([^/]+)/users", path)
        if m and (m.group(1) in SHOWS or m.group(1) in GROUPS):
            try:
                info = json.loads(body or b"{}")
            except ValueError:
                return self.send(400, {"error": "Not JSON"})
            return self.send(200, {"fmid": register(info)})
        m = re.fullmatch(r"/[^/]+/surveys/([\w-]+)", path)
        if m and m.group(1) in SURVEYS:
            SURVEY_ANSWERS.append({"survey": m.group(1), "otherId": query.get("otherId", [""])[0], "fmid": fmid,
                                   "answers": parse_qs(body.decode("utf-8", "replace"))})
            return self.send(200, "<html><body><p>Thank you for your answers.</p></body></html>", "text/html")
        m = re.fullmatch(r"/api/([^/]+)/globalActivity", path)
        if m and m.group(1) in SHOWS:
            post = json.loads(body or b"{}")
            if post.get("fmid") not in USERS:
                return self.send(404, {"success": False, "error": "Unknown attendee"})
            add_feed_entry(post["fmid"], post.get("message", ""))
            return self.send(200, {"success": True})
        m = re.fullmatch(r"/([^/]+)/pictures/upload", path)
        if m and m.group(1) in SHOWS and fmid in USERS:
            # multipart/form-data: an optional "caption" part and the "image" part (JPEG)
            boundary = self.headers.get("Content-Type", "").split("boundary=")[-1].encode()
            # (RFC 2046) a part ends at CRLF "--" boundary, the last one at the closing delimiter, which adds "--"
            pieces = (b"\r\n" + body).split(b"\r\n--" + boundary)
            parts = {}
            for part in pieces[1:-1] if pieces[-1].startswith(b"--") else []:
                head, _, data = part.partition(b"\r\n\r\n")
                name = re.search(rb'name="(\w+)"', head)
                if name:
                    parts[name.group(1).decode()] = data
            if not parts.get("image"):
                return self.send(400, {"success": False, "error": "No image"})
            PICTURES[len(PICTURES) + 1] = parts["image"]
            add_feed_entry(fmid, parts.get("caption", b"").decode("utf-8", "replace"),
                           "%s/%s/pictures/%d.jpg" % (BASE, m.group(1), len(PICTURES)))
            return self.send(200, {"success": True, "result": "OK"})
        m = re.fullmatch(r"/([^/]+)/android/linkAccount", path)
        if m and m.group(1) in SHOWS:  # the form's username and password: refused
            return self.send(200, {"error": True, "message": "Invalid username or password"})
        m = re.fullmatch(r"/([^/]+)/(ars_ask_question|ars_submit)", path)
        if m and m.group(1) in SHOWS:
            if fmid not in USERS:
                return self.send(404, {"success": False, "error": "Unknown attendee"})
            if m.group(2) == "ars_submit":
                question = query.get("id", [""])[0]
                if question not in open_questions():
                    return self.send(404, {"success": False, "error": "The question is not open"})
                ARS_ANSWERS[(fmid, question)] = query.get("response", [""])[0]
            else:
                schedule, text = query.get("schedule_id", [""])[0], query.get("question", [""])[0]
                if schedule not in QUESTION_SCHEDULES:
                    return self.send(404, {"success": False, "error": "The session takes no questions"})
                ARS_QUESTIONS.append((fmid, schedule, text))
            return self.send(200, {"success": True, "result": "OK"})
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

#!/usr/bin/env python3
"""Stand-in for the TuneIn (RadioTime) OPML service at opml.radiotime.com, for tests.

It holds its own small directory of stations, genres, regions, languages and
podcasts (the dicts below), a few accounts and per-user presets (in memory),
and answers the requests com.dalravel.upnpctrl.TuneInRadio makes:

  Browse.ashx?c=local|music|talk|sports|lang|podcast|presets   and  ?id=<guide_id>
  Search.ashx?query=...        Describe.ashx?c=countries
  Preset.ashx?c=add|remove&id=...        Account.ashx?c=auth|create|join
  Tune.ashx?id=<station or episode>  -> M3U: the stream URL on the first line (as
      Player.changeTuneInRadioItemUri reads it); with &c=pls a PLS (File1=, as
      PlsPlaylist.readStation reads it). Either names a stream it also serves
      (CRLF lines, as many stations write them):
  /stream/<id>.wav (a 2 s tone), /stream/<id>.pls, /stream/<id>.m3u, /logo/<id>.png

OPML answers come with HTTP 200 and the result in <head><status>; the other
query parameters the app sends (partnerId, serial, formats, mt, br) are
accepted whatever their value. URLs in answers name opml.radiotime.com and
the http port (omitted when 80), so they go through the same hosts mapping.

Start (root, inside the test namespace; certificate from ../certs.sh):
    python3 tunein.py --port-http 80 --port-https 443 --cert CERT --key KEY
Unprivileged, http only:  python3 tunein.py --port-http 18080 --port-https 0
"""
import os, struct, sys, threading, zlib
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
import stubserver
from urllib.parse import urlsplit, parse_qs, urlencode
from xml.sax.saxutils import escape, quoteattr

HOST = "opml.radiotime.com"
LOCAL_CITY = "Hamburg"          # where the stand-in places its listener (c=local)

# ---- data -----------------------------------------------------------------
GENRES = {  # guide_id: (name, category)
    "g10": ("Jazz", "music"), "g11": ("Rock", "music"), "g12": ("Classical", "music"),
    "g20": ("News", "talk"), "g21": ("Comedy", "talk"), "g30": ("Football", "sports"),
}
REGIONS = {  # guide_id: (name, parent region or None for a continent)
    "r100": ("Europe", None), "r101": ("Germany", "r100"), "r102": ("United Kingdom", "r100"),
    "r103": ("France", "r100"), "r200": ("North America", None), "r201": ("United States", "r200"),
    "r202": ("Canada", "r200"),
}
LANGUAGES = {"l1": "English", "l2": "German", "l3": "French"}
STATIONS = {
    "s1001": dict(name="Alster Jazz 98.1", slogan="Smooth jazz from the harbour", genre="g10",
                  country="r101", city="Hamburg", lang="l2", bitrate=128, tone=440),
    "s1002": dict(name="Elbe Rock Radio", slogan="Guitars all day", genre="g11",
                  country="r101", city="Hamburg", lang="l2", bitrate=128, tone=494),
    "s1003": dict(name="Hanse Nachrichten", slogan="News every hour", genre="g20",
                  country="r101", city="Hamburg", lang="l2", bitrate=64, tone=523),
    "s1004": dict(name="Thames Classical", slogan="Symphonies and sonatas", genre="g12",
                  country="r102", city="London", lang="l1", bitrate=192, tone=587),
    "s1005": dict(name="London Laughs", slogan="Stand-up around the clock", genre="g21",
                  country="r102", city="London", lang="l1", bitrate=64, tone=659),
    "s1006": dict(name="Radio Seine Info", slogan="L'info en continu", genre="g20",
                  country="r103", city="Paris", lang="l3", bitrate=96, tone=698),
    "s1007": dict(name="Gridiron Talk", slogan="Football, all season", genre="g30",
                  country="r201", city="Chicago", lang="l1", bitrate=64, tone=784),
    "s1008": dict(name="Prairie Jazz FM", slogan="Late night jazz", genre="g10",
                  country="r202", city="Winnipeg", lang="l1", bitrate=128, tone=880),
}
PODCASTS = {  # show guide_id: show, with its episodes (topic guide_ids)
    "p500": dict(name="Harbour Stories", genre="g20", lang="l1",
                 episodes={"t5001": ("Ships at dawn", 330), "t5002": ("The old lighthouse", 392)}),
    "p501": dict(name="Jazz Notes", genre="g10", lang="l2",
                 episodes={"t5101": ("Blue notes explained", 415)}),
}
ACCOUNTS = {"tester": dict(password="radio123", email="tester@example.com", city="Hamburg",
                           countryId="r101")}
PRESETS = {}        # owner -> list of guide_ids
SERIAL_OWNER = {}   # serial -> username, set by Account.ashx?c=join
LOCK = threading.Lock()
PORT_HTTP = 80

# ---- media made on the fly ------------------------------------------------
def make_wav(freq, seconds=2.0):
    return stubserver.make_wav(freq, seconds)

def make_png(rgb, size=64):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    # filter byte 0 per row, then RGB pixels: a checkerboard of the colour and white
    rows = b"".join(b"\0" + b"".join(bytes(rgb) if (x // 8 + y // 8) % 2 else b"\xff\xff\xff"
                                     for x in range(size)) for y in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def playable(gid):
    """(title, tone) of a station or podcast episode, or None."""
    if gid in STATIONS:
        return STATIONS[gid]["name"], STATIONS[gid]["tone"]
    for show in PODCASTS.values():
        if gid in show["episodes"]:
            return show["episodes"][gid]
    return None

# ---- OPML -----------------------------------------------------------------
def base():
    return "http://" + HOST + ("" if PORT_HTTP == 80 else ":%d" % PORT_HTTP)

class Opml:
    def __init__(self, q):
        # parameters carried on into the URLs of the outlines handed out
        self.carry = {k: q[k] for k in ("formats", "partnerId", "serial", "username") if k in q}

    def url(self, script, **params):
        params.update(self.carry)
        return "%s/%s?%s" % (base(), script, urlencode(params, safe=","))

    def station(self, sid, preset=False):
        s = STATIONS[sid]
        attrs = dict(type="audio", text=s["name"], URL=self.url("Tune.ashx", id=sid),
                     bitrate=s["bitrate"], reliability=99, guide_id=sid, subtext=s["slogan"],
                     genre_id=s["genre"], formats="wav", item="station",
                     image="%s/logo/%s.png" % (base(), sid), now_playing_id=sid, key=s["genre"])
        if preset:
            attrs["preset_id"] = sid; attrs["is_preset"] = "true"
        return attrs

    def episode(self, tid, show_id, preset=False):
        title, _ = PODCASTS[show_id]["episodes"][tid]
        attrs = dict(type="audio", text=title, URL=self.url("Tune.ashx", id=tid), bitrate=64,
                     guide_id=tid, subtext=PODCASTS[show_id]["name"], genre_id=PODCASTS[show_id]["genre"],
                     formats="wav", item="topic", image="%s/logo/%s.png" % (base(), show_id))
        if preset:
            attrs["preset_id"] = tid; attrs["is_preset"] = "true"
        return attrs

    def link(self, gid, text, key=None):
        attrs = dict(type="link", text=text, URL=self.url("Browse.ashx", id=gid), guide_id=gid)
        if key:
            attrs["key"] = key
        return attrs

def outline_of(o, gid, preset=False):
    """Outline for any guide_id it knows (used by presets and Browse.ashx?id=)."""
    if gid in STATIONS:
        return o.station(gid, preset)
    for pid, show in PODCASTS.items():
        if gid in show["episodes"]:
            return o.episode(gid, pid, preset)
    name = (GENRES.get(gid, (None,))[0] or REGIONS.get(gid, (None,))[0] or LANGUAGES.get(gid)
            or PODCASTS.get(gid, {}).get("name"))
    return o.link(gid, name) if name else None

def render(title, outlines, status=200, fault=None):
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<opml version="1">', "<head>",
           "<title>%s</title>" % escape(title), "<status>%d</status>" % status]
    if fault:
        out.append("<fault>%s</fault>" % escape(fault))
    out += ["</head>", "<body>"]
    for attrs in outlines:
        out.append("<outline %s/>" % " ".join("%s=%s" % (k, quoteattr(str(v))) for k, v in attrs.items()))
    out += ["</body>", "</opml>", ""]
    return "\n".join(out).encode("utf-8")

def error(status, text):
    return render("Error", [], status, text)

def owner_of(q):
    serial = q.get("serial", "")
    return q.get("username") or SERIAL_OWNER.get(serial) or "serial:" + serial

# ---- handlers -------------------------------------------------------------
def browse(q):
    o = Opml(q)
    c, gid = q.get("c"), q.get("id")
    if c in ("music", "talk", "sports"):
        return render(c.capitalize(), [o.link(g, n, "genre") for g, (n, cat) in GENRES.items() if cat == c])
    if c == "local":
        return render("Local Radio", [o.station(s) for s, d in STATIONS.items() if d["city"] == LOCAL_CITY])
    if c == "lang":
        return render("By Language", [o.link(l, n, "language") for l, n in LANGUAGES.items()])
    if c == "podcast":
        return render("Podcasts", [o.link(p, d["name"], "show") for p, d in PODCASTS.items()])
    if c == "presets":
        with LOCK:
            ids = list(PRESETS.get(owner_of(q), []))
        return render("Presets", [x for x in (outline_of(o, i, True) for i in ids) if x])
    if c is not None:
        return error(400, "Invalid category: %s" % c)
    if gid is None:
        return error(400, "Missing c= or id=")
    if gid == "r0":
        return render("By Location", [o.link(r, n, "region") for r, (n, p) in REGIONS.items() if p is None])
    if gid in REGIONS:
        subs = [o.link(r, n, "region") for r, (n, p) in REGIONS.items() if p == gid]
        return render(REGIONS[gid][0], subs or [o.station(s) for s, d in STATIONS.items() if d["country"] == gid])
    if gid in GENRES:
        return render(GENRES[gid][0], [o.station(s) for s, d in STATIONS.items() if d["genre"] == gid])
    if gid in LANGUAGES:
        return render(LANGUAGES[gid], [o.station(s) for s, d in STATIONS.items() if d["lang"] == gid])
    if gid in PODCASTS:
        return render(PODCASTS[gid]["name"], [o.episode(t, gid) for t in PODCASTS[gid]["episodes"]])
    one = outline_of(o, gid)
    return render(one["text"], [one]) if one else error(404, "No such id: %s" % gid)

def search(q):
    if "query" not in q:
        return error(400, "Missing query")
    term = q["query"].strip().lower()
    o = Opml(q)
    if not term:
        return render("Search", [])
    hits = []
    for sid, s in STATIONS.items():
        fields = (s["name"], s["slogan"], s["city"], GENRES[s["genre"]][0],
                  REGIONS[s["country"]][0], LANGUAGES[s["lang"]])
        if any(term in f.lower() for f in fields):
            hits.append(o.station(sid))
    for pid, show in PODCASTS.items():
        if term in show["name"].lower():
            hits.append(o.link(pid, show["name"], "show"))
        hits += [o.episode(t, pid) for t, (title, _) in show["episodes"].items() if term in title.lower()]
    return render("Search: " + q["query"], hits)

def describe(q):
    if q.get("c") != "countries":
        return error(400, "Invalid describe category")
    return render("Countries", [dict(type="text", text=n, guide_id=r)
                                for r, (n, p) in sorted(REGIONS.items(), key=lambda i: i[1][0]) if p])

def preset(q):
    c, gid = q.get("c"), q.get("id", "")
    if c not in ("add", "remove"):
        return error(400, "Invalid preset command")
    with LOCK:
        lst = PRESETS.setdefault(owner_of(q), [])
        if c == "add":
            if not outline_of(Opml(q), gid):
                return error(404, "No such id: %s" % gid)
            if gid not in lst:
                lst.append(gid)
            return render("Preset added", [])
        if gid not in lst:
            return error(404, "Not a preset: %s" % gid)
        lst.remove(gid)
        return render("Preset removed", [])

def account(q):
    c, user, pw = q.get("c"), q.get("username", ""), q.get("password", "")
    with LOCK:
        if c in ("auth", "join"):
            acc = ACCOUNTS.get(user)
            if not acc or acc["password"] != pw:
                return error(401, "Invalid username or password")
            if c == "join":
                serial = q.get("serial", "")
                mine = PRESETS.setdefault(user, [])
                mine += [g for g in PRESETS.pop("serial:" + serial, []) if g not in mine]
                SERIAL_OWNER[serial] = user
            return render("Account", [dict(type="text", text=user, key="username")])
        if c == "create":
            email, city, country = q.get("email", ""), q.get("city", ""), q.get("countryId", "")
            if not user or not pw or not city:
                return error(400, "username, password and city are required")
            if "@" not in email:
                return error(400, "Invalid email")
            if REGIONS.get(country, (None, None))[1] is None:
                return error(400, "Invalid countryId: %s" % country)
            if user in ACCOUNTS:
                return error(409, "Username already taken")
            ACCOUNTS[user] = dict(password=pw, email=email, city=city, countryId=country)
            return render("Account created", [dict(type="text", text=user, key="username")])
    return error(400, "Invalid account command")

def pls(gid):
    title, _ = playable(gid)
    return ("[playlist]\r\nNumberOfEntries=1\r\nFile1=%s/stream/%s.wav\r\nTitle1=%s\r\nLength1=-1\r\nVersion=2\r\n"
            % (base(), gid, title)).encode("utf-8")

def m3u(gid, header=True):
    title, _ = playable(gid)
    head = "#EXTM3U\r\n#EXTINF:-1,%s\r\n" % title if header else ""
    return ("%s%s/stream/%s.wav\r\n" % (head, base(), gid)).encode("utf-8")

WAVS = {}

class Handler(stubserver.Handler):
    server_version = "TuneInStandIn/1"

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/")
        q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        xml = "text/xml; charset=utf-8"
        handlers = {"/Browse.ashx": browse, "/Search.ashx": search, "/Describe.ashx": describe,
                    "/Preset.ashx": preset, "/Account.ashx": account}
        if path in handlers:
            return self.send(200, xml, handlers[path](q))
        name = path.rsplit("/", 1)[-1]
        gid, _, ext = name.partition(".")
        if path == "/Tune.ashx" and playable(q.get("id", "")):
            if q.get("c") == "pls":
                return self.send(200, "audio/x-scpls", pls(q["id"]))
            return self.send(200, "audio/x-mpegurl", m3u(q["id"], header=False))
        if path.startswith("/stream/") and playable(gid):
            if ext == "pls":
                return self.send(200, "audio/x-scpls", pls(gid))
            if ext == "m3u":
                return self.send(200, "audio/x-mpegurl", m3u(gid))
            if ext == "wav":
                with LOCK:
                    if gid not in WAVS:
                        WAVS[gid] = make_wav(playable(gid)[1])
                return self.send(200, "audio/x-wav", WAVS[gid])
        if path.startswith("/logo/") and ext == "png" and (gid in STATIONS or gid in PODCASTS):
            seed = sum(map(ord, gid))
            return self.send(200, "image/png", make_png(((seed * 53) % 256, (seed * 97) % 256, (seed * 31) % 256)))
        self.send(404, "text/plain", b"not found\n")

    do_HEAD = do_GET

def main():
    global PORT_HTTP
    a = stubserver.arguments(__doc__)
    PORT_HTTP = a.port_http
    stubserver.serve("tunein", a, Handler)

if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Stand-in for the MP3tunes music locker API, for tests.

One process serves the three hosts com.dalravel.upnpctrl.Mp3TunesServer calls,
dispatching on the path (no two hosts share one):

  shop.mp3tunes.com    /api/v1/login?username=&password=&partner_token=&output=xml
  ws.mp3tunes.com      /api/v1/lockerData?sid=&type=...[&token=|artist_id=|aartist_id=|album_id=
                         |genre_id=|writer_id=|playlist_id=|rating_id=]
                       /api/v1/lockerSearch?sid=&type=album|artist|track|writer[,...]&s=TERM
  content.mp3tunes.com /storage/albumartget/<albumId>?sid=   (a PNG it draws)
                       /storage/lockerget/<trackId>?sid=     (a short WAV tone per track)

It holds its own small locker (the dicts below) and one user; login hands out
a session id kept in memory, which every other request must carry. Any
partner_token is accepted. Answers are XML (<mp3tunes><status>, <...List><item>).

Start (root, inside the test namespace; certificate from ../certs.sh):
    python3 mp3tunes.py --port-http 80 --port-https 443 --cert CERT --key KEY
Unprivileged, http only:  python3 mp3tunes.py --port-http 18081 --port-https 0
"""
import os, secrets, struct, sys, threading, zlib
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
import stubserver
from urllib.parse import urlsplit, parse_qs, urlencode
from xml.sax.saxutils import escape

CONTENT_HOST = "content.mp3tunes.com"
USERS = {"tester@example.com": "locker123"}

# ---- data -----------------------------------------------------------------
ARTISTS = {"1001": "The Lighthouse Keepers", "1002": "Clara Voss", "1003": "Ninefold"}
GENRES = {"51": "Folk", "52": "Classical", "53": "Electronic"}
WRITERS = {"71": "Hannah Berg", "72": "Clara Voss", "73": "Tom Reyes"}
ALBUMS = {  # albumId: title, artist, genre, art colour
    "2001": dict(title="Northern Lights", artist="1001", genre="51", color=(30, 90, 160)),
    "2002": dict(title="Harbour Songs", artist="1001", genre="51", color=(20, 140, 90)),
    "2003": dict(title="Piano Sketches", artist="1002", genre="52", color=(150, 40, 60)),
    "2004": dict(title="Grid", artist="1003", genre="53", color=(200, 160, 20)),
}
TRACKS = {  # trackId: title, album, number, writer, rating (0..5), tone in Hz
    "3001": dict(title="Beacon", album="2001", number=1, writer="71", rating=5, tone=440),
    "3002": dict(title="Cold Water", album="2001", number=2, writer="71", rating=3, tone=494),
    "3003": dict(title="Last Ferry", album="2002", number=1, writer="73", rating=4, tone=523),
    "3004": dict(title="Rope and Sail", album="2002", number=2, writer="71", rating=0, tone=587),
    "3005": dict(title="Prelude in Grey", album="2003", number=1, writer="72", rating=5, tone=659),
    "3006": dict(title="Nocturne for Rain", album="2003", number=2, writer="72", rating=4, tone=698),
    "3007": dict(title="Pulse", album="2004", number=1, writer="73", rating=3, tone=784),
    "3008": dict(title="Signal Lost", album="2004", number=2, writer="73", rating=0, tone=880),
}
PLAYLISTS = {"4001": dict(title="Morning Mix", tracks=["3005", "3001", "3007"]),
             "4002": dict(title="Favourites", tracks=["3003", "3006"])}
SECONDS = 2
SESSIONS = {}   # sid -> username
LOCK = threading.Lock()
PORT_HTTP = 80

# ---- media made on the fly ------------------------------------------------
def make_wav(freq, seconds=SECONDS):
    return stubserver.make_wav(freq, seconds)

def make_png(rgb, size=96):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    # filter byte 0 per row, then RGB pixels: the colour with a white diagonal band
    rows = b"".join(b"\0" + b"".join(b"\xff\xff\xff" if abs(x - y) < 8 else bytes(rgb)
                                     for x in range(size)) for y in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

# ---- locker queries -------------------------------------------------------
def content_url(kind, key, q):
    port = "" if PORT_HTTP == 80 else ":%d" % PORT_HTTP
    params = {k: q[k] for k in ("sid", "partner_token") if k in q}
    return "http://%s%s/storage/%s/%s?%s" % (CONTENT_HOST, port, kind, key, urlencode(params))

def token_of(name):
    c = name[:1].upper()
    return c if c.isalpha() else "0-9"

def track_item(tid, q):
    t = TRACKS[tid]; al = ALBUMS[t["album"]]
    return dict(trackId=tid, trackTitle=t["title"], trackNumber=t["number"],
                trackLength=SECONDS * 1000, trackBitrate=352, TrackFileMimeType="audio/x-wav",
                albumId=t["album"], albumTitle=al["title"], artistId=al["artist"],
                artistName=ARTISTS[al["artist"]], genre=GENRES[al["genre"]], writer=WRITERS[t["writer"]],
                rating=t["rating"], hasArt=1, playURL=content_url("lockerget", tid, q))

def album_item(aid, q):
    al = ALBUMS[aid]
    return dict(albumId=aid, albumTitle=al["title"], artistId=al["artist"], albumArtist=ARTISTS[al["artist"]],
                artistName=ARTISTS[al["artist"]], trackCount=sum(t["album"] == aid for t in TRACKS.values()),
                hasArt=1, albumArtURL=content_url("albumartget", aid, q))

def tracks_where(q):
    """Track ids matching every constraint given in q, in album/playlist order."""
    if "playlist_id" in q:
        ids = list(PLAYLISTS.get(q["playlist_id"], {}).get("tracks", []))
    else:
        ids = sorted(TRACKS, key=lambda i: (TRACKS[i]["album"], TRACKS[i]["number"]))
    def ok(tid):
        t = TRACKS[tid]; al = ALBUMS[t["album"]]
        for key, val in (("album_id", t["album"]), ("artist_id", al["artist"]), ("aartist_id", al["artist"]),
                         ("genre_id", al["genre"]), ("writer_id", t["writer"]), ("rating_id", str(t["rating"]))):
            if key in q and q[key] != val:
                return False
        return True
    return [tid for tid in ids if ok(tid)]

def locker_list(kind, q, term=None):
    """(list tag, items) of one type, narrowed by the ids in q, or by the search term."""
    tids = tracks_where(q)
    match = (lambda s: term in s.lower()) if term is not None else (lambda s: True)
    tok = q.get("token")
    first = (lambda s: tok is None or token_of(s) == tok)
    if kind == "track":
        return "trackList", [track_item(t, q) for t in tids if match(TRACKS[t]["title"])]
    if kind == "album":
        aids = sorted({TRACKS[t]["album"] for t in tids}, key=lambda a: ALBUMS[a]["title"])
        return "albumList", [album_item(a, q) for a in aids if match(ALBUMS[a]["title"]) and first(ALBUMS[a]["title"])]
    if kind in ("artist", "aartist"):
        ids = sorted({ALBUMS[TRACKS[t]["album"]]["artist"] for t in tids}, key=ARTISTS.get)
        return "artistList", [dict(artistId=a, artistName=ARTISTS[a],
                                   albumCount=sum(al["artist"] == a for al in ALBUMS.values()),
                                   trackCount=sum(ALBUMS[TRACKS[t]["album"]]["artist"] == a for t in tids))
                              for a in ids if match(ARTISTS[a]) and first(ARTISTS[a])]
    if kind == "genre":
        ids = sorted({ALBUMS[TRACKS[t]["album"]]["genre"] for t in tids}, key=GENRES.get)
        return "genreList", [dict(genreId=g, genreName=GENRES[g]) for g in ids]
    if kind == "writer":
        ids = sorted({TRACKS[t]["writer"] for t in tids}, key=WRITERS.get)
        return "writerList", [dict(writerId=w, writerName=WRITERS[w]) for w in ids if match(WRITERS[w])]
    if kind == "playlist":
        return "playlistList", [dict(playlistId=p, playlistTitle=d["title"], fileCount=len(d["tracks"]))
                                for p, d in PLAYLISTS.items()]
    if kind == "rating_token":
        ratings = sorted({TRACKS[t]["rating"] for t in tids}, reverse=True)
        return "tokenList", [dict(tokenId=r, tokenTitle="%d star%s" % (r, "" if r == 1 else "s") if r else "Unrated")
                             for r in ratings]
    if kind.endswith("_token"):
        names = {"album_token": [ALBUMS[TRACKS[t]["album"]]["title"] for t in tids],
                 "artist_token": [ARTISTS[ALBUMS[TRACKS[t]["album"]]["artist"]] for t in tids],
                 "aartist_token": [ARTISTS[ALBUMS[TRACKS[t]["album"]]["artist"]] for t in tids]}.get(kind)
        if names is not None:
            return "tokenList", [dict(token=c) for c in sorted({token_of(n) for n in names})]
    return None, None

def elements(fields):
    return "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields)

def render(status, fields=(), lists=(), summary=None):
    out = ['<?xml version="1.0" encoding="UTF-8"?>', "<mp3tunes>", "<status>%d</status>" % status]
    out += [elements(fields)] if fields else []
    out += ["<summary>%s</summary>" % elements(summary)] if summary else []
    for tag, items in lists:
        out.append("<%s>" % tag)
        for item in items:
            out.append("<item>%s</item>" % elements(item.items()))
        out.append("</%s>" % tag)
    out += ["</mp3tunes>", ""]
    return "\n".join(out).encode("utf-8")

def failure(msg):
    return render(0, [("errorMessage", msg)])

def login(q):
    user, pw = q.get("username", ""), q.get("password", "")
    if USERS.get(user) is None or USERS[user] != pw:
        return failure("Invalid username or password")
    sid = secrets.token_hex(16)
    with LOCK:
        SESSIONS[sid] = user
    return render(1, [("session_id", sid), ("username", user)])

def locker_data(q):
    kind = q.get("type", "")
    tag, items = locker_list(kind, q)
    if tag is None:
        return failure("Invalid type: %s" % kind)
    return render(1, lists=[(tag, items)], summary=[("type", kind), ("totalResults", len(items))])

def locker_search(q):
    term = q.get("s", "").strip().lower()
    if not term:
        return failure("Missing search term s")
    lists = []
    for kind in q.get("type", "artist,album,track").split(","):
        if kind not in ("artist", "album", "track", "writer"):
            return failure("Invalid type: %s" % kind)
        lists.append(locker_list(kind, q, term))
    return render(1, lists=lists, summary=[("type", q.get("type", "")),
                                           ("totalResults", sum(len(i) for _, i in lists))])

WAVS = {}

class Handler(stubserver.Handler):
    server_version = "Mp3TunesStandIn/1"

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/")
        q = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        xml = "text/xml; charset=utf-8"
        if q.get("output", "xml") != "xml":
            return self.send(200, xml, failure("Only output=xml is served"))
        if path == "/api/v1/login":
            return self.send(200, xml, login(q))
        with LOCK:
            valid = q.get("sid") in SESSIONS
        if path in ("/api/v1/lockerData", "/api/v1/lockerSearch"):
            if not valid:
                return self.send(200, xml, failure("Invalid or missing session id"))
            return self.send(200, xml, (locker_data if path.endswith("Data") else locker_search)(q))
        key = path.rsplit("/", 1)[-1]
        if path.startswith("/storage/albumartget/") and key in ALBUMS:
            if not valid:
                return self.send(403, "text/plain", b"invalid session\n")
            return self.send(200, "image/png", make_png(ALBUMS[key]["color"]))
        if path.lower().startswith("/storage/lockerget/") and key in TRACKS:
            if not valid:
                return self.send(403, "text/plain", b"invalid session\n")
            with LOCK:
                if key not in WAVS:
                    WAVS[key] = make_wav(TRACKS[key]["tone"])
            return self.send(200, "audio/x-wav", WAVS[key])
        self.send(404, "text/plain", b"not found\n")

    do_HEAD = do_GET

def main():
    global PORT_HTTP
    a = stubserver.arguments(__doc__)
    PORT_HTTP = a.port_http
    stubserver.serve("mp3tunes", a, Handler)

if __name__ == "__main__":
    main()

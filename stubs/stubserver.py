"""What the stand-ins in stubs/ (tunein, mp3tunes) share, for tests: a tone as WAV bytes, a
request handler whose send() answers byte ranges of audio, and the start of one process that
serves http and https on one address (certificate from certs.sh)."""
import argparse, io, math, ssl, struct, sys, threading, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

def make_wav(freq, seconds, rate=22050):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * freq * i / rate)))
                               for i in range(int(seconds * rate))))
    return buf.getvalue()

class Handler(BaseHTTPRequestHandler):
    def send(self, code, ctype, body):
        rng = self.headers.get("Range", "")
        start, end = 0, len(body) - 1
        if code == 200 and ctype == "audio/x-wav" and rng.startswith("bytes="):
            a, _, b = rng[6:].partition("-")
            start, end = int(a or 0), min(int(b) if b else end, end)
            code = 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start + 1))
        if code == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(body)))
        self.send_header("Accept-Ranges", "bytes")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body[start:end + 1])

def arguments(doc):
    ap = argparse.ArgumentParser(description=doc.split("\n")[0])
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--port-http", type=int, default=80)
    ap.add_argument("--port-https", type=int, default=443, help="0: no https")
    ap.add_argument("--cert"); ap.add_argument("--key")
    a = ap.parse_args()
    if a.port_https and not a.cert:
        ap.error("--cert (and --key) needed for https, or --port-https 0")
    return a

def serve(name, a, handler):
    servers = [ThreadingHTTPServer((a.bind, a.port_http), handler)]
    if a.port_https:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        s = ThreadingHTTPServer((a.bind, a.port_https), handler)
        s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("%s stand-in on %s: http %d, https %s" % (name, a.bind, a.port_http, a.port_https or "off"),
          file=sys.stderr, flush=True)
    servers[0].serve_forever()

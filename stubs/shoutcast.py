#!/usr/bin/env python3
"""Stand-in for a SHOUTcast v1 server, which can't be had here (Python 3 stdlib only).

It serves what the app's `stream` track and its track info dialog use:
  /stream   an endless live stream: a looping tone as 8 kHz 8-bit mono PCM in a WAV header
            with no end, sent at its real rate (64 kbps); each open request is one listener.
  /7.html   the v1 status page: <body>currentlisteners,status,peaklisteners,maxlisteners,
            uniquelisteners,bitrate,songtitle</body>, with the real counts of open listeners
            (unique: distinct client addresses), the peak since start, the configured maximum,
            status 1 and the configured song title.
A listener beyond the maximum is refused with 503.

Usage: python3 stubs/shoutcast.py [port] [--max N] [--title TEXT]   (port 8308, on 127.0.0.1)
"""

import argparse
import math
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RATE = 8000                      # samples a second, one byte each
BITRATE = RATE * 8 // 1000       # kbps
CHUNK = RATE // 10               # a tenth of a second per write

# One second of a 440 Hz tone, repeated for as long as a listener stays.
TONE = bytes(128 + int(60 * math.sin(2 * math.pi * 440 * i / RATE)) for i in range(RATE))
# A WAV header whose sizes say "as long as it goes" (0xFFFFFFFF), as live WAV streams do.
WAV_HEADER = (b"RIFF" + struct.pack("<I", 0xFFFFFFFF) + b"WAVE"
              + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
              + b"data" + struct.pack("<I", 0xFFFFFFFF))


class Station:
    """The listener counts, shared by the request threads."""

    def __init__(self, max_listeners, title):
        self.lock = threading.Lock()
        self.listeners = []          # client address of each open stream request
        self.peak = 0
        self.max_listeners = max_listeners
        self.title = title

    def join(self, address):
        with self.lock:
            if len(self.listeners) >= self.max_listeners:
                return False
            self.listeners.append(address)
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, address):
        with self.lock:
            self.listeners.remove(address)

    def status_line(self):
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (len(self.listeners), self.peak, self.max_listeners,
                                           len(set(self.listeners)), BITRATE, self.title)


class Handler(BaseHTTPRequestHandler):
    server_version = "SHOUTcast-stand-in/1.0"

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            body = ('<html><meta http-equiv="Pragma" content="no-cache"></head><body>%s</body></html>'
                    % self.server.station.status_line()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path == "/stream":
            self.stream()
        else:
            self.send_error(404)

    def stream(self):
        station = self.server.station
        address = self.client_address[0]
        if not station.join(address):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-name", "Stand-in station")
            self.send_header("icy-br", str(BITRATE))
            self.end_headers()
            self.wfile.write(WAV_HEADER)
            offset = 0
            while True:
                self.wfile.write(TONE[offset:offset + CHUNK])
                self.wfile.flush()
                offset = (offset + CHUNK) % len(TONE)
                time.sleep(CHUNK / RATE)
        except (BrokenPipeError, ConnectionResetError):
            pass                     # the listener went away
        finally:
            station.leave(address)
            self.close_connection = True

    def log_message(self, format, *args):
        pass                         # quiet: a stand-in, not a log


def main():
    parser = argparse.ArgumentParser(description="Stand-in SHOUTcast v1 server")
    parser.add_argument("port", nargs="?", type=int, default=8308)
    parser.add_argument("--max", type=int, default=32, help="max listeners (default 32)")
    parser.add_argument("--title", default="Stand-in Tone - 440 Hz", help="current song title")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max, args.title)
    print("SHOUTcast stand-in on http://127.0.0.1:%d/stream (status: /7.html)" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()

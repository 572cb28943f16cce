# Long-lived yt-dlp worker started by tt/YtDlpWorker.kt with the yt-dlp path as its argument.
# It writes {"id": "ready"} once, then answers each JSON request line {"id", "op": "resolve", "q"}
# with one JSON line {"id", "ok", "url", "title", "vid", "headers"} (or "error" when not ok).
import json
import sys
import threading

sys.path.insert(0, sys.argv[1])
import yt_dlp

out_lock = threading.Lock()


def reply(obj):
    with out_lock:
        sys.stdout.write(json.dumps(obj) + "\n")
        sys.stdout.flush()


class Quiet:
    # yt-dlp's messages go to stderr, so stdout carries only replies.
    def debug(self, msg):
        pass

    def warning(self, msg):
        print(msg, file=sys.stderr)

    def error(self, msg):
        print(msg, file=sys.stderr)


OPTS = {
    "format": "bestaudio[ext=m4a]/bestaudio[acodec=opus]/bestaudio/best",
    "noplaylist": True,
    "socket_timeout": 15,
    "quiet": True,
    "no_warnings": True,
    "logger": Quiet(),
}


def resolve(req):
    rid = req.get("id")
    try:
        if req.get("op") != "resolve":
            raise ValueError("unknown op")
        with yt_dlp.YoutubeDL(OPTS) as ydl:
            info = ydl.extract_info(req["q"], download=False)
        # A search or playlist gives its first entry.
        if info.get("_type") == "playlist":
            info = next(iter(info.get("entries") or []), None) or {}
        url = info.get("url")
        reply({"id": rid, "ok": bool(url), "url": url or "", "title": info.get("title") or "",
               "vid": info.get("id") or "", "headers": info.get("http_headers") or {}})
    except Exception as e:
        reply({"id": rid, "ok": False, "error": str(e)})


reply({"id": "ready"})
for line in sys.stdin:
    line = line.strip()
    if not line:
        continue
    try:
        req = json.loads(line)
    except ValueError:
        continue
    threading.Thread(target=resolve, args=(req,), daemon=True).start()

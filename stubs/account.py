"""The account API of the stand-in server (the sync role, under /api/): users and tokens, sync,
likes and plays, feedback, transcript edits, activity. State lives in memory while the server runs."""
import json

ADMIN = "admin"


def init(args):
    global ADMIN
    ADMIN = args.admin


def reply(status, obj):
    return status, {}, json.dumps(obj, ensure_ascii=False).encode()


def handle(method, path, query, headers, body):
    """path is what follows /api/; returns (status, headers, body bytes)."""
    if path == "health":
        return reply(200, {"ok": True})
    return reply(404, {"error": "not found"})

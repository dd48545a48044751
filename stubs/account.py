"""The account API of the stand-in server (the sync role, under /api/): users and tokens, sync,
likes and plays, feedback, transcript edits, activity. State lives in memory while the server runs.

It stands in for the app's account server, written from model/Account.kt's calls. An app account
is created by its first sign-in (name and password) and opened by the next; the account named by
--admin is the admin. A sign-in mail is not sent: its code and confirm link are printed to stderr.
Sync rows are merged per user by the rules of Store.mergeD1Sync."""
import hashlib, json, random, secrets, sys, threading, time
from datetime import datetime

ADMIN = "admin"
DAY = 86_400_000
LOCK = threading.Lock()
users = {}      # uid -> {id, name, email, pw, nick, created, active}
tokens = {}     # token -> uid
mails = {}      # email -> pending sign-in {code, pick, nonce, expires, state}
rows = {}       # uid -> {"progress": {}, "favorites": {}, "marks": {}, "notes": {}}; each row has "updated"
likes = {}      # uid -> {lessonId: at}
plays = []      # (at, lessonId, uid)
visits = set()  # (day, visitor)
topics = {}     # topic -> clicks
feedback = []   # dicts, newest last
edits = []      # dicts, newest last
events = []     # {kind, at, uid, lessonId, q, s}
ids = {"n": 0}


def init(args):
    global ADMIN
    ADMIN = args.admin


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return int(time.time() * 1000)


def day(ms):
    return datetime.fromtimestamp(ms / 1000).strftime("%Y-%m-%d")


def stamp(ms):
    return datetime.fromtimestamp(ms / 1000).strftime("%Y-%m-%d %H:%M")


def next_id():
    ids["n"] += 1
    return ids["n"]


def today_start():
    d = datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)
    return int(d.timestamp() * 1000)


def reply(status, obj):
    return status, {}, json.dumps(obj, ensure_ascii=False).encode()


def pw_hash(salt, password):
    return salt + ":" + hashlib.sha256((salt + password).encode()).hexdigest()


def event(kind, uid, lesson=None, q=None, s=None):
    events.append({"kind": kind, "at": now(), "uid": uid, "lessonId": lesson, "q": q, "s": s})


def new_user(name, email, password):
    uid = "u%d" % next_id()
    salt = secrets.token_hex(4)
    users[uid] = {"id": uid, "name": name, "email": email, "pw": pw_hash(salt, password) if password else None,
                  "nick": "", "created": now(), "active": now()}
    event("join", uid)
    return users[uid]


def profile(u):
    return {"userId": u["id"], "displayName": u["nick"] or u["name"], "email": u["email"],
            "nick": u["nick"], "admin": is_admin(u), "likes": sorted(likes.get(u["id"], {}))}


def session(u):
    token = secrets.token_hex(16)
    tokens[token] = u["id"]
    return dict(profile(u), token=token)


def is_admin(u):
    return u is not None and u["email"] is None and u["name"] == ADMIN


def byline(u):
    return (u["email"] or u["name"]) if u else None


def caller(headers, need=True):
    auth = headers.get("Authorization") or ""
    if not auth:
        if need:
            raise Fail(401, "请先登录")
        return None
    uid = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
    if uid not in users:
        raise Fail(401, "请重新登录")
    users[uid]["active"] = now()
    return users[uid]


def admin(headers):
    u = caller(headers)
    if not is_admin(u):
        raise Fail(403, "只有管理员可以看")
    return u


# ── sync: per user, by the rules of Store.mergeD1Sync ────────────────────

def merge(uid, payload):
    mine = rows.setdefault(uid, {"progress": {}, "favorites": {}, "marks": {}, "notes": {}})
    t = now()
    for r in payload.get("progress") or []:
        lid = r.get("lessonId") or ""
        if not lid:
            continue
        new = {"lessonId": lid, "position": r.get("position", 0.0), "duration": r.get("duration", 0.0),
               "finished": bool(r.get("finished")), "lastPlayed": r.get("lastPlayed", 0)}
        old = mine["progress"].get(lid)
        if old is not None:
            m = dict(new if new["lastPlayed"] >= old["lastPlayed"] else old)
            m["duration"] = max(old["duration"], new["duration"])
            m["finished"] = old["finished"] or new["finished"]
            new = m
            if all(old[k] == new[k] for k in new):
                continue
        new["updated"] = t
        mine["progress"][lid] = new
    for r in payload.get("favorites") or []:
        lid = r.get("lessonId") or ""
        old = mine["favorites"].get(lid)
        if not lid or (old is not None and r.get("at", 0) <= old["at"]):
            continue
        row = {"lessonId": lid, "at": r.get("at", 0), "removed": bool(r.get("removed")), "updated": t}
        if not row["removed"]:
            if r.get("t") is not None:
                row["t"] = r["t"]
            event("fav", uid, lid)
        mine["favorites"][lid] = row
    for r in payload.get("marks") or []:
        lid, key = r.get("lessonId") or "", r.get("key") or ""
        k = lid + "\n" + key
        old = mine["marks"].get(k)
        if not lid or not key or (old is not None and r.get("at", 0) <= old["at"]):
            continue
        if r.get("removed"):
            mine["marks"][k] = {"lessonId": lid, "key": key, "at": r.get("at", 0), "removed": True, "updated": t}
        elif r.get("q"):
            mine["marks"][k] = {"lessonId": lid, "key": key, "s": r.get("s"), "i": r.get("i"), "q": r["q"],
                                "at": r.get("at", 0), "removed": False, "updated": t}
            event("mark", uid, lid, r["q"], r.get("s"))
        else:
            mine["marks"].pop(k, None)
    for r in payload.get("notes") or []:
        nid = (r.get("id") or "").lower()
        if not nid:
            continue
        old = mine["notes"].get(nid)
        if r.get("deleted") is not None:
            mine["notes"][nid] = {"id": nid, "deleted": r["deleted"], "updated": t}
        elif old is None and r.get("lessonId") and r.get("text"):
            mine["notes"][nid] = {"id": nid, "lessonId": r["lessonId"], "time": r.get("time", 0.0),
                                  "text": r["text"], "created": r.get("created", 0), "updated": t}
    since = payload.get("since") or 0
    cutoff = since - 5000 if since else 0
    out = {"now": t}
    for kind, table in mine.items():
        out[kind] = [{k: v for k, v in row.items() if k != "updated"}
                     for row in table.values() if row["updated"] >= cutoff]
    return out


# ── counts ───────────────────────────────────────────────────────────────

def like_count(lesson):
    return sum(1 for m in likes.values() if lesson in m)


def counts(since=0):
    """lessonId -> {plays, likes} of plays and likes made at or after since."""
    out = {}
    for at, lid, _ in plays:
        if at >= since:
            out.setdefault(lid, {"plays": 0, "likes": 0})["plays"] += 1
    for m in likes.values():
        for lid, at in m.items():
            if at >= since:
                out.setdefault(lid, {"plays": 0, "likes": 0})["likes"] += 1
    return out


# ── feedback and edits ───────────────────────────────────────────────────

def fb_out(f):
    u = users.get(f["uid"])
    return {"id": f["id"], "lessonId": f["lessonId"], "kind": f["kind"], "body": f["body"], "status": f["status"],
            "createdAt": stamp(f["created"]), "fix": f.get("fix"), "commit": f.get("commit"),
            "resolvedNote": f.get("resolvedNote"), "app": f.get("app"), "email": byline(u), "spot": f.get("spot")}


def edit_out(e):
    u = users.get(e["uid"])
    return {"id": e["id"], "lessonId": e["lessonId"], "key": e["key"], "s": e["s"], "was": e["was"],
            "body": e["body"], "by": e["by"], "version": e["version"], "createdAt": stamp(e["created"]),
            "app": e.get("app"), "email": byline(u), "reverted": e["reverted"], "status": e["status"],
            "commit": e.get("commit")}


def tenth(s):
    return int(round(float(s) * 10))


def edits_in_force(lesson):
    """The newest edit of each sentence (by start time in tenths) that is not reverted."""
    top = {}
    for e in edits:
        if e["lessonId"] == lesson and not e["reverted"]:
            top[tenth(e["s"])] = e
    return [edit_out(e) for e in sorted(top.values(), key=lambda e: e["s"])]


def find(items, item_id):
    for x in items:
        if str(x["id"]) == item_id:
            return x
    raise Fail(404, "找不到这一条")


# ── e-mail sign-in ───────────────────────────────────────────────────────

def mail(email, headers):
    req = {"code": "%06d" % random.randrange(1_000_000), "pick": random.randrange(10, 100),
           "nonce": secrets.token_hex(8), "expires": now() + 10 * 60_000, "state": "pending"}
    mails[email] = req
    link = "http://%s/api/auth/email/claim?t=%s&pick=N" % (headers.get("Host", "127.0.0.1"), req["nonce"])
    sys.stderr.write("[stand-in mail to %s] code %s; confirm: %s (N = the number the app shows)\n"
                     % (email, req["code"], link))
    sys.stderr.flush()
    return {"pick": req["pick"]}


def by_email(email):
    for u in users.values():
        if u["email"] == email:
            return u
    return new_user(email, email, None)


def live_mail(email):
    req = mails.get(email)
    if req is None or req["expires"] < now():
        mails.pop(email, None)
        return None
    return req


# ── dispatch ─────────────────────────────────────────────────────────────

def handle(method, path, query, headers, body):
    """path is what follows /api/; returns (status, headers, body bytes)."""
    try:
        data = json.loads(body.decode() or "null") if body else None
    except ValueError:
        return reply(400, {"error": "JSON 不对"})
    with LOCK:
        try:
            return reply(200, route(method, path.strip("/"), query, headers, data or {}))
        except Fail as f:
            return reply(f.status, {"error": str(f)})


def route(method, path, query, headers, data):
    m = (method, path)
    if m == ("GET", "health"):
        return {"ok": True}
    if m == ("POST", "login"):
        name, password = (data.get("user") or "").strip(), data.get("password") or ""
        if not name or not password:
            raise Fail(400, "请填写账号和密码")
        u = next((u for u in users.values() if u["name"] == name and u["email"] is None), None)
        if u is None:
            u = new_user(name, None, password)
        elif pw_hash(u["pw"].split(":")[0], password) != u["pw"]:
            raise Fail(401, "账号或密码不对")
        return session(u)
    if path == "me":
        u = caller(headers)
        if method == "GET":
            return profile(u)
        if method == "PUT":
            nick = (data.get("nick") or "").strip()[:16]
            if not nick:
                raise Fail(400, "名字不能为空")
            if any(o["nick"] == nick and o is not u for o in users.values()):
                raise Fail(409, "这个名字已经有人用了")
            u["nick"] = nick
            return {"ok": True, "nick": nick}
        if method == "DELETE":
            uid = u["id"]
            del users[uid]
            for t in [t for t, v in tokens.items() if v == uid]:
                del tokens[t]
            rows.pop(uid, None)
            likes.pop(uid, None)
            return {"ok": True}
    if m == ("POST", "logout"):
        tokens.pop((headers.get("Authorization") or "")[len("Bearer "):], None)
        return {"ok": True}
    if m == ("GET", "nicks"):
        return sorted(u["nick"] for u in users.values() if u["nick"])
    if m == ("POST", "auth/email"):
        email = (data.get("email") or "").strip().lower()
        if "@" not in email:
            raise Fail(400, "邮箱不对")
        return mail(email, headers)
    if m == ("GET", "auth/email/claim"):
        req = next((r for r in mails.values() if r["nonce"] == query.get("t")), None)
        if req is None or req["expires"] < now() or req["state"] != "pending":
            raise Fail(410, "确认链接已失效")
        req["state"] = "claimed" if query.get("pick") == str(req["pick"]) else "expired"
        return {"ok": req["state"] == "claimed"}
    if m == ("POST", "auth/email/verify"):
        email = (data.get("email") or "").strip().lower()
        req = live_mail(email)
        if req is None or data.get("code") != req["code"]:
            raise Fail(401, "验证码不对或已过期")
        del mails[email]
        return session(by_email(email))
    if m == ("POST", "auth/email/poll"):
        email = (data.get("email") or "").strip().lower()
        req = live_mail(email)
        if req is None or req["state"] == "expired" or ("pick" in data and data["pick"] != req["pick"]):
            return {"state": "expired"}
        if req["state"] != "claimed":
            return {"state": "pending"}
        del mails[email]
        return dict(session(by_email(email)), state="signedIn")
    if m == ("POST", "sync"):
        return merge(caller(headers)["id"], data)
    if path.startswith("likes/") and method in ("PUT", "DELETE"):
        u, lesson = caller(headers), path[len("likes/"):]
        mine = likes.setdefault(u["id"], {})
        if method == "PUT" and lesson not in mine:
            mine[lesson] = now()
            event("like", u["id"], lesson)
        elif method == "DELETE":
            mine.pop(lesson, None)
        return {"liked": lesson in mine, "likes": like_count(lesson)}
    if m == ("GET", "likes/top"):
        top = sorted(((like_count(l), l) for l in {l for m in likes.values() for l in m}), key=lambda x: (-x[0], x[1]))
        return [{"lessonId": l, "likes": n} for n, l in top[:20]]
    if m == ("POST", "stats"):
        all_time = counts()
        return {i: all_time.get(i, {"plays": 0, "likes": 0}) for i in data.get("ids") or []}
    if m == ("GET", "hot"):
        return counts(now() - 7 * DAY)
    if m == ("POST", "plays"):
        u = caller(headers, need=False)
        lesson = data.get("lessonId") or ""
        if not lesson:
            raise Fail(400, "缺少 lessonId")
        plays.append((now(), lesson, u and u["id"]))
        visits.add((day(now()), data.get("visitor") or ""))
        event("play", u and u["id"], lesson)
        return {"plays": sum(1 for p in plays if p[1] == lesson)}
    if m == ("POST", "visits"):
        caller(headers, need=False)
        visits.add((day(now()), data.get("visitor") or ""))
        return {"ok": True}
    if path.startswith("topics/") and method == "POST":
        t = path[len("topics/"):]
        topics[t] = topics.get(t, 0) + 1
        return {"clicks": topics[t]}
    if m == ("GET", "topics"):
        return topics
    if m == ("GET", "activity"):
        caller(headers, need=False)
        out = []
        for e in reversed(events[-50:]):
            u = users.get(e["uid"])
            out.append({"kind": e["kind"], "at": e["at"], "who": (u["nick"] or None) if u else None,
                        "lessonId": e["lessonId"], "q": e["q"], "s": e["s"]})
        return out
    if m == ("GET", "admin/stats"):
        admin(headers)
        t0, week = today_start(), now() - 7 * DAY
        days7 = {day(now() - i * DAY) for i in range(7)}
        return {"visitorsToday": sum(1 for d, _ in visits if d == day(now())),
                "visitors7d": len({v for d, v in visits if d in days7}),
                "playsToday": sum(1 for p in plays if p[0] >= t0),
                "plays7d": sum(1 for p in plays if p[0] >= week), "playsTotal": len(plays),
                "usersTotal": len(users), "usersNew7d": sum(1 for u in users.values() if u["created"] >= week),
                "usersActive7d": sum(1 for u in users.values() if u["active"] >= week),
                "reportsOpen": sum(1 for f in feedback if f["status"] == "pending"),
                "edits7d": sum(1 for e in edits if e["created"] >= week)}
    if m == ("POST", "feedback"):
        u = caller(headers)
        lesson, text = data.get("lessonId") or "", (data.get("body") or "").strip()
        if not lesson or not text:
            raise Fail(400, "反馈不能为空")
        today = day(now())
        if sum(1 for f in feedback if f["uid"] == u["id"] and f["lessonId"] == lesson
               and day(f["created"]) == today) >= 3:
            raise Fail(429, "同一课每天最多 3 条")
        f = {"id": next_id(), "uid": u["id"], "lessonId": lesson, "kind": data.get("kind") or "other",
             "body": text[:500], "fix": data.get("fix"), "status": "pending", "created": now(), "app": data.get("app")}
        feedback.append(f)
        return fb_out(f)
    if m == ("GET", "feedback"):
        admin(headers)
        return [fb_out(f) for f in reversed(feedback) if f["lessonId"] == query.get("lessonId")]
    if m == ("GET", "feedback/summary"):
        admin(headers)
        groups = {}
        for f in reversed(feedback):
            g = groups.setdefault(f["lessonId"], {"lessonId": f["lessonId"], "open": 0, "total": 0})
            g["total"] += 1
            g["open"] += f["status"] == "pending"
        return [g for g in groups.values() if g["open"] > 0]
    if m == ("GET", "feedback/mine"):
        u = caller(headers)
        return [fb_out(f) for f in reversed(feedback) if f["uid"] == u["id"] and f["lessonId"] == query.get("lessonId")]
    if path.startswith("feedback/") and method == "PUT":
        admin(headers)
        f = find(feedback, path[len("feedback/"):])
        if data.get("status") not in ("pending", "resolved", "wontFix"):
            raise Fail(400, "状态不对")
        f["status"] = data["status"]
        return fb_out(f)
    if m == ("POST", "spot"):
        u = caller(headers, need=False)
        lesson = data.get("lessonId") or ""
        if not lesson:
            raise Fail(400, "缺少 lessonId")
        f = {"id": next_id(), "uid": u and u["id"], "lessonId": lesson, "kind": data.get("kind") or "other",
             "body": (data.get("note") or "").strip()[:500] or data.get("quote") or "", "status": "pending",
             "created": now(), "app": data.get("app"), "spot": {k: data.get(k) for k in ("at", "until", "key", "anchor", "quote")}}
        feedback.append(f)
        return {"id": f["id"]}
    if m == ("GET", "edits"):
        return edits_in_force(query.get("lessonId"))
    if m == ("POST", "edits"):
        u = caller(headers)
        lesson, text = data.get("lessonId") or "", (data.get("body") or "").strip()
        if not lesson or not text or data.get("s") is None:
            raise Fail(400, "修订不能为空")
        same = [e for e in edits if e["lessonId"] == lesson and tenth(e["s"]) == tenth(data["s"])]
        e = {"id": next_id(), "uid": u["id"], "lessonId": lesson, "key": data.get("key") or "", "s": float(data["s"]),
             "was": data.get("was") or "", "body": text, "by": data.get("by") or u["nick"] or u["name"],
             "version": 1 + max([x["version"] for x in same] or [0]), "created": now(), "app": data.get("app"),
             "reverted": False, "status": "pending"}
        edits.append(e)
        event("edit", u["id"], lesson)
        return edit_out(e)
    if m == ("GET", "edits/recent"):
        admin(headers)
        return [edit_out(e) for e in reversed(edits[-100:])]
    if path.startswith("edits/") and path.endswith("/revert") and method == "POST":
        u = caller(headers)
        e = find(edits, path[len("edits/"):-len("/revert")])
        if not is_admin(u) and e["uid"] != u["id"]:
            raise Fail(403, "只能改回自己的修订")
        e["reverted"] = True
        return edit_out(e)
    if path.startswith("edits/") and method == "DELETE":
        admin(headers)
        e = find(edits, path[len("edits/"):])
        edits.remove(e)
        return {"ok": True}
    raise Fail(404, "not found")

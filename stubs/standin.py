#!/usr/bin/env python3
"""Stand-in, for this machine only, for the hosts the bot reaches: one HTTPS server on 127.0.0.1:443
answering by the Host header. www.imdb.com: two charts, film pages and posters from FILMS below,
with schema.org JSON-LD. picsum.photos: GET /<n> gives an n x n picture of a random colour.
api.telegram.org: the Bot API calls this bot makes; GET /sent?chat_id=N gives the calls to chat N.
With --chat, standard input is a person's chat (a line a message, "press <label>" presses a button
of the last inline keyboard), standard output what the bot sends; it ends after the last answer.
Usage: standin.py CERT KEY [--chat]; STANDIN_CHAT_ID and STANDIN_USERNAME name the chat.
"""
import email.parser, email.policy, http.server, json, os, random, ssl, struct, sys, threading, time, urllib.parse, zlib

# id, title, year, director, plot, place in the top chart, place in the popular chart
FILMS = [
    ("tt9000001", "The Salt Road", 1961, "Ines Marwood", "Two brothers haul salt across a desert that keeps moving its wells.", 1, 6),
    ("tt9000002", "Paper Harbour", 1974, "Kenji Oda", "A harbour clerk forges one ship's papers and cannot stop.", 2, 5),
    ("tt9000003", "Nine Winters", 1988, "Lotte Brandt", "A village counts the winters until its bell is rung again.", 3, 2),
    ("tt9000004", "The Quiet Engineer", 1995, "Samuel Okafor", "An engineer rebuilds a bridge that his father blew up.", 4, 7),
    ("tt9000005", "Blue Kitchen", 2003, "Chiara Vento", "A cook takes over a failing trattoria and the family in it.", 5, 1),
    ("tt9000006", "Orbit of Small Things", 2011, "Mira Halvorsen", "A girl tracks lost satellites from her grandmother's roof.", 6, 4),
    ("tt9000007", "Last Train to Ostend", 1957, "Paul Verhaegen", "Strangers on a night train share one stolen suitcase.", 7, 8),
    ("tt9000008", "Glasshouse", 2019, "Ana Ribeiro", "A botanist finds a plant that grows only when it is lied to.", 8, 3),
]
CHAT_ID = int(os.environ.get("STANDIN_CHAT_ID", "1000"))
USERNAME = os.environ.get("STANDIN_USERNAME", "person")

calls, updates = [], []
chat = {"next": 1, "fetched": False, "last": 0.0, "buttons": {}, "keyboard_message": None}
cond = threading.Condition()


def png(n):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(random.randrange(256) for _ in range(3)) * n
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * n)) + chunk(b"IEND", b""))


def page(data):
    return ("<html><head><script type=\"application/ld+json\">" + json.dumps(data)
            + "</script></head><body></body></html>").encode()


def imdb(path):
    parts = path.strip("/").split("/")
    if parts[0] == "chart" and parts[1:] in (["top"], ["moviemeter"]):
        place = 5 if parts[1] == "top" else 6
        items = [{"@type": "ListItem", "item": {"@type": "Movie", "name": f[1],
                  "url": "https://www.imdb.com/title/%s/?ref_=chart_%d" % (f[0], f[place])}}
                 for f in sorted(FILMS, key=lambda f: f[place])]
        return "text/html", page({"@context": "https://schema.org", "@type": "ItemList", "itemListElement": items})
    film = next((f for f in FILMS if parts[-1].split(".")[0] == f[0]), None)
    if film and parts[0] == "title" and len(parts) == 2:
        return "text/html", page({"@context": "https://schema.org", "@type": "Movie", "url": "https://www.imdb.com/title/%s/" % film[0],
                                  "name": film[1], "datePublished": str(film[2]), "description": film[4],
                                  "image": "https://www.imdb.com/poster/%s.png" % film[0],
                                  "director": [{"@type": "Person", "name": film[3]}]})
    if film and parts[0] == "poster":
        return "image/png", png(300)
    return None


def form(handler, body):
    kind = handler.headers.get("Content-Type", "")
    if kind.startswith("multipart/"):
        files, fields = {}, {}
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
        for part in message.iter_parts():
            name, data = part.get_param("name", header="content-disposition"), part.get_payload(decode=True)
            (files if part.get_filename() else fields)[name] = data
        # a file is sent as a part of its own, named by "attach://<name>" in the field
        return {name: {"size": len(files[value[9:].decode()])} if value.startswith(b"attach://") else value.decode()
                for name, value in fields.items()}
    return json.loads(body or b"{}")


def show(call):
    method, lines = call["method"], []
    for name in ("photo", "voice"):
        if name in call:
            lines.append("[%s, %d bytes]" % (name, call[name]["size"]))
    lines += [call[key] for key in ("text", "caption") if key in call]
    markup = call.get("reply_markup") or {}
    for row in markup.get("keyboard", []):
        lines.append(" ".join("[%s]" % button["text"] for button in row))
    for row in markup.get("inline_keyboard", []):
        lines.append(" ".join("[%s -> %s]" % (button["text"], button["callback_data"]) for button in row))
    if method == "answercallbackquery":
        lines.append("(button answered)")
    print("\n".join(lines), flush=True)


def telegram(method, call):
    with cond:
        if method == "getupdates":
            offset = int(call.get("offset") or 0)
            updates[:] = [u for u in updates if u["update_id"] >= offset]
            cond.wait_for(lambda: updates, int(call.get("timeout") or 0))
            if updates:
                chat["fetched"], chat["last"] = True, time.time()
            return list(updates)
        if method == "deletewebhook":
            return True
        call["method"] = method
        calls.append(call)
        if "--chat" in sys.argv:
            show(call)
        if method == "answercallbackquery":
            return True
        chat["next"] += 1
        result = {"message_id": chat["next"], "date": int(time.time()),
                  "chat": {"id": int(call["chat_id"]), "type": "private"}, "text": call.get("text", "")}
        if "inline_keyboard" in (call.get("reply_markup") or {}):
            chat["keyboard_message"] = result
            chat["buttons"] = {b["text"]: b["callback_data"] for row in call["reply_markup"]["inline_keyboard"] for b in row}
        return result


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        host = self.headers.get("Host", "").split(":")[0]
        url = urllib.parse.urlsplit(self.path)
        found = None
        if host != "api.telegram.org" or not url.path.endswith("/getupdates"):
            chat["last"] = time.time()
        if host == "www.imdb.com":
            found = imdb(url.path)
        elif host == "picsum.photos" and url.path.strip("/").isdigit():
            found = "image/png", png(int(url.path.strip("/")))
        elif host == "api.telegram.org" and url.path == "/sent":
            query = dict(urllib.parse.parse_qsl(url.query))
            with cond:
                found = "application/json", json.dumps([c for c in calls if all(str(c.get(k)) == v for k, v in query.items())]).encode()
        elif host == "api.telegram.org" and url.path.startswith("/bot"):
            result = telegram(url.path.rsplit("/", 1)[1].lower(), form(self, body))
            found = "application/json", json.dumps({"ok": True, "result": result}).encode()
        kind, body = found or ("text/plain", b"not found")
        self.send_response(200 if found else 404)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST

    def log_message(self, format, *args):
        pass


def person():
    user = {"id": CHAT_ID, "is_bot": False, "first_name": USERNAME, "username": USERNAME}
    for line in sys.stdin:
        line = line.strip()
        print("> " + line, flush=True)
        with cond:
            chat["next"] += 1
            update = {"update_id": chat["next"]}
            if line.startswith("press "):
                if line[6:] not in chat["buttons"]:
                    print("(no button %s)" % line[6:], flush=True)
                    continue
                update["callback_query"] = {"id": str(chat["next"]), "from": user, "message": chat["keyboard_message"],
                                            "chat_instance": str(CHAT_ID), "data": chat["buttons"][line[6:]]}
            else:
                update["message"] = {"message_id": chat["next"], "date": int(time.time()), "from": user, "text": line,
                                     "chat": {"id": CHAT_ID, "type": "private", "username": USERNAME}}
            updates.append(update)
            chat["fetched"] = False
            cond.notify_all()
        # the next line is typed once the bot has fetched this one and then stayed quiet for a second
        while not (chat["fetched"] and time.time() - chat["last"] > 1):
            time.sleep(0.1)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1], sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
if "--chat" in sys.argv:
    threading.Thread(target=server.serve_forever, daemon=True).start()
    person()
else:
    server.serve_forever()

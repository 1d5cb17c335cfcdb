"""The page's server, run through Chaquopy: start() serves the page on 127.0.0.1 and returns its
address, stop() ends it. The page's script calls the paths under /api, which call the Java
statics of MainActivity, Radio, Hotspot, Crypto and FileBridge and answer in JSON.

Files move between the two phones' servers over Wi-Fi: the receiver's transfer server listens on
every address and its inbox (read over Bluetooth) names its Wi-Fi address, port and a token. The
sender posts numbered pieces to /piece, each sealed with Crypto.seal under its number: a header
("H" and the file's JSON), the file's bytes ("D"), and at the end "E". With no shared Wi-Fi the
sender raises a hotspot and hands it on over Bluetooth; the receiver joins it and posts its own
address, sealed, to the sender's /hello."""
import http.server
import json
import os
import threading
import time
import urllib.request

from java import jclass

PACKAGE = "com.JaldeVel.JaldeVel."
MainActivity = jclass(PACKAGE + "MainActivity")
Radio = jclass(PACKAGE + "Radio")
Hotspot = jclass(PACKAGE + "Hotspot")
FileBridge = jclass(PACKAGE + "FileBridge")
Crypto = jclass(PACKAGE + "Crypto")

PIECE = 64 * 1024

HERE = os.path.dirname(os.path.abspath(__file__))
PAGES = {"/": ("page.html", "text/html"), "/page.js": ("page.js", "text/javascript"),
         "/page.css": ("page.css", "text/css")}

_server = None
_transfer_server = None
_lock = threading.Lock()
# What the page shows of the transfer under way.
progress = {"side": "", "state": "idle", "message": "", "file": "", "done": 0, "total": 0,
            "received": []}
# The receiving side: its token, the number of the next piece, the file being written.
receiving = None
# The sender's wait for the receiver's address on the sender's hotspot.
_hello = {"event": threading.Event(), "where": None}
# What the page has chosen: the files to send and the folder where received files land.
chosen = []
landing = ""


def status(_):
    radio = json.loads(Radio.status() or "{}")
    return {"permitted": radio.get("permitted", False), "bluetooth": radio.get("bluetooth", False),
            "wifi": Hotspot.wifiRadioOn(), "location": Hotspot.locationOn(), "radio": radio}


def fix(ask):
    if ask.get("which") == "again":
        MainActivity.askAgain()
    else:
        MainActivity.fix(ask.get("which", ""))
    return {}


def pick(ask):
    MainActivity.pick(ask.get("what", "files"))
    return {}


def collect(_):
    global chosen
    links = MainActivity.collect()
    if links is None:
        return {"waiting": True}
    files = []
    for link in filter(None, links.split("\n")):
        about = json.loads(FileBridge.describe(link))
        if "error" in about:
            continue
        if about.get("folder"):
            files.extend(json.loads(FileBridge.listFolder(link)))
        else:
            about["path"] = about.get("name", "")
            files.append(about)
    chosen = files
    return {"waiting": False, "files": files,
            "message": "" if files else "Nothing was picked."}


def downloads(_):
    return {"files": json.loads(FileBridge.listDownloads())}


def open_file(ask):
    return {"opened": FileBridge.openFile(ask.get("uri", ""), ask.get("mime", ""))}


def open_downloads(ask):
    return {"where": FileBridge.openDownloads(bool(ask.get("pickerOnly")))}


def pick_landing(_):
    MainActivity.pickLandingFolder()
    return {}


def landing_chosen(_):
    global landing
    tree = MainActivity.landingChosen()
    if tree is None:
        return {"waiting": True}
    if tree:
        landing = tree
    return {"waiting": False, **landing_state(None)}


def landing_state(_):
    if not landing:
        return {"name": "Downloads/JaldeVel", "chosen": False}
    return {"name": FileBridge.landingName(landing), "chosen": True}


def landing_list(_):
    return {"files": json.loads(FileBridge.listLanding(landing)) if landing else []}


def open_landing(_):
    return {"opened": FileBridge.openLanding(landing) if landing else False}


def show(**what):
    with _lock:
        progress.update(what)


def transfer_state(_):
    with _lock:
        now = dict(progress)
    now["fingerprint"] = Crypto.fingerprint() if Crypto.ready() else ""
    now["peerKnock"] = Radio.peerKnock()
    return now


def set_knock(ask):
    Radio.setNeedKnock(bool(ask.get("on")))
    return {}


def set_code(ask):
    Crypto.setCode(ask.get("code", ""))
    return transfer_state(None)


# --- Receiving ------------------------------------------------------------

def transfer_port():
    global _transfer_server
    with _lock:
        if _transfer_server is None:
            _transfer_server = _serving("0.0.0.0", TransferHandler)
        return _transfer_server.server_address[1]


def receive(ask):
    global receiving
    if not ask.get("on", True):
        Radio.setOpen(False)
        Radio.setRole("idle")
        with _lock:
            receiving = None
        show(side="", state="idle", message="")
        return {}
    Crypto.startFresh()
    port = transfer_port()
    token = Crypto.token()
    with _lock:
        receiving = {"token": token, "expected": 0, "file": None}
    address = FileBridge.wifiAddress()
    Radio.setInbox(json.dumps({"address": address, "port": port, "token": token}) if address else "")
    Radio.setOpen(True)
    Radio.setRole("get")
    show(side="get", state="waiting", message="Waiting for the other phone.", file="", done=0,
         total=0)
    threading.Thread(target=_watch_incoming, args=(token, port), daemon=True).start()
    return {}


def _watch_incoming(token, port):
    """Joins the network that a sender without shared Wi-Fi hands on, and tells it where to send."""
    while receiving is not None and receiving["token"] == token:
        incoming = Radio.incoming()
        if not incoming:
            time.sleep(0.5)
            continue
        net = json.loads(incoming)
        show(state="joining", message="Joining the other phone's Wi-Fi " + net.get("ssid", ""))
        if not Hotspot.canSee(net.get("ssid", ""), 10):
            far = net.get("five_ghz") and not Hotspot.fiveGigOk()
            Radio.clearIncoming()
            show(state="trouble", message="This phone cannot see the other phone's Wi-Fi"
                 + (" (5 GHz)." if far else "."))
            continue
        if not Hotspot.join(net["ssid"], net.get("password", ""), int(net.get("kind", -1)), 30) \
                or not Hotspot.onIt():
            Radio.clearIncoming()
            show(state="trouble", message="This phone could not join the other phone's Wi-Fi.")
            continue
        hello = json.dumps({"address": Hotspot.addressOnIt(), "port": port, "token": token})
        try:
            _post("http://%s:%d/hello" % (net["ip"], int(net["port"])), Crypto.seal(hello.encode(), 0),
                  {})
        except Exception as failure:
            show(state="trouble", message="The other phone did not answer: %s" % failure)
        return


def _open_destination(header):
    landed = FileBridge.newFileIn(landing, header["name"], header.get("mime", "")) if landing \
        else FileBridge.newFile(header["name"], header.get("mime", ""))
    landed = json.loads(landed)
    if landed.get("fd", -1) < 0:
        raise IOError(landed.get("error", "cannot write " + header["name"]))
    return {"uri": landed["uri"], "out": os.fdopen(landed["fd"], "wb"), "left": header["size"],
            "name": header["name"], "where": landed.get("where", "")}


def _finish(file):
    file["out"].close()
    FileBridge.finished(file["uri"])
    progress["received"].append({"name": file["name"], "uri": file["uri"], "where": file["where"]})


def _drop(r):
    file, r["file"] = r["file"], None
    if file is not None:
        try:
            file["out"].close()
        finally:
            FileBridge.discard(file["uri"])


def take_piece(token, number, sealed):
    """Takes one sealed piece; False when it is refused, and then the partial file is gone."""
    with _lock:
        r = receiving
        if r is None:
            return False
        plain = Crypto.open(sealed, number) if token == r["token"] and number == r["expected"] \
            else None
        if plain is None:
            _drop(r)
            progress.update(state="trouble", message="A piece was refused; the file was not kept.")
            return False
        r["expected"] += 1
        kind, body = plain[:1], plain[1:]
        try:
            if kind == b"H":
                _drop(r)
                header = json.loads(body)
                r["file"] = _open_destination(header)
                FileBridge.stayAwake(True)
                MainActivity.keepAwake(True)
                progress.update(state="receiving", file=header["name"], done=0,
                                total=header["size"], message="")
            elif kind == b"D" and r["file"] is not None:
                r["file"]["out"].write(body)
                r["file"]["left"] -= len(body)
                progress["done"] += len(body)
            elif kind == b"E":
                _drop(r)
                FileBridge.stayAwake(False)
                progress.update(state="done", message="Received.")
                threading.Thread(target=_after_receiving, daemon=True).start()
                return True
            if r["file"] is not None and r["file"]["left"] <= 0:
                file, r["file"] = r["file"], None
                _finish(file)
            return True
        except Exception as failure:
            _drop(r)
            FileBridge.stayAwake(False)
            progress.update(state="trouble", message="Could not write the file: %s" % failure)
            return False


def _after_receiving():
    if Hotspot.onIt():
        Hotspot.leave()
    Radio.clearIncoming()


class TransferHandler(http.server.BaseHTTPRequestHandler):
    """What the other phone calls: /piece on the receiver, /hello on a sender with a hotspot."""

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path == "/piece":
            taken = take_piece(self.headers.get("X-Token", ""),
                               int(self.headers.get("X-Number", "-1")), body)
        elif self.path == "/hello":
            opened = Crypto.open(body, 0)
            taken = opened is not None
            if taken:
                _hello["where"] = json.loads(opened)
                _hello["event"].set()
        else:
            taken = False
        self.send_response(200 if taken else 403)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


# --- Sending --------------------------------------------------------------

def _post(url, body, headers):
    ask = urllib.request.Request(url, data=bytes(body), headers=headers, method="POST")
    with urllib.request.urlopen(ask, timeout=30) as answer:
        answer.read()


def send(_):
    if not chosen:
        return {"error": "Pick something to send first."}
    if progress["side"] == "send" and progress["state"] not in ("done", "trouble", "idle"):
        return {"error": "A transfer is already under way."}
    show(side="send", state="looking", message="Hold the phones together.", file="", done=0,
         total=sum(f.get("size", 0) for f in chosen))
    threading.Thread(target=_send, args=(list(chosen),), daemon=True).start()
    return {}


def _wait_for_tap(seconds):
    give_up = time.time() + seconds
    while time.time() < give_up:
        radio = json.loads(Radio.status() or "{}")
        if radio.get("tapped"):
            Radio.clearTap()
            return json.loads(radio["tapped"])
        show(message=radio.get("trouble") or radio.get("stage") or "Hold the phones together.")
        time.sleep(0.3)
    raise IOError("The other phone was not found.")


def _send(files):
    raised = joined = False
    try:
        Crypto.startFresh()
        Radio.setOutbox("")
        Radio.clearTrouble()
        Radio.setRole("send")
        inbox = _wait_for_tap(120)
        if not Crypto.theirPublicKey(inbox.get("key", "")) or not Crypto.ready():
            raise IOError("The other phone's key did not work.")
        show(state="connecting", message="Found " + inbox.get("name", "the other phone"))
        if inbox.get("no_wifi"):
            spot = json.loads(Hotspot.raise_(30))
            if not spot.get("ok"):
                raise IOError(spot.get("why", "No hotspot could be made."))
            raised = True
            _hello["event"].clear()
            Radio.setOutbox(json.dumps({"ssid": spot["ssid"], "password": spot["password"],
                                        "kind": spot["kind"], "ip": spot["ip"],
                                        "port": transfer_port(), "five_ghz": Hotspot.fiveGigOk()}))
            show(message="Hold the phones together again to hand on this phone's Wi-Fi.")
            if not _hello["event"].wait(120):
                raise IOError("The other phone did not join this phone's Wi-Fi.")
            target = _hello["where"]
        else:
            if inbox.get("ssid"):
                if not Hotspot.join(inbox["ssid"], inbox.get("password", ""),
                                    int(inbox.get("kind", -1)), 30):
                    raise IOError("This phone could not join the other phone's Wi-Fi.")
                joined = True
            target = inbox
        url = "http://%s:%d/piece" % (target["address"], int(target["port"]))
        number = 0

        def post(plain):
            nonlocal number
            headers = {"X-Token": target["token"], "X-Number": str(number)}
            _post(url, Crypto.seal(plain, number), headers)
            number += 1

        show(state="sending", message="")
        for file in files:
            fd = FileBridge.openToRead(file["uri"])
            if fd < 0:
                raise IOError("Cannot read " + file["name"])
            with os.fdopen(fd, "rb") as source:
                post(b"H" + json.dumps({"name": file["name"], "size": file.get("size", 0),
                                        "mime": file.get("mime", "")}).encode())
                show(file=file["name"])
                while True:
                    piece = source.read(PIECE)
                    if not piece:
                        break
                    post(b"D" + piece)
                    with _lock:
                        progress["done"] += len(piece)
        post(b"E")
        FileBridge.buzz(200)
        show(state="done", message="Sent.")
    except Exception as failure:
        show(state="trouble", message=str(failure))
    finally:
        Radio.setRole("idle")
        Radio.setOutbox("")
        Radio.clearTap()
        Radio.clearStage()
        Radio.clearTrouble()
        if raised:
            Hotspot.lower()
        if joined:
            Hotspot.leave()


CALLS = {"/api/status": status, "/api/fix": fix, "/api/pick": pick, "/api/collect": collect,
         "/api/downloads": downloads, "/api/open-file": open_file,
         "/api/open-downloads": open_downloads, "/api/landing/pick": pick_landing,
         "/api/landing/chosen": landing_chosen, "/api/landing": landing_state,
         "/api/landing/list": landing_list, "/api/landing/open": open_landing,
         "/api/transfer": transfer_state, "/api/knock": set_knock, "/api/code": set_code,
         "/api/receive": receive, "/api/send": send}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path in PAGES:
            name, kind = PAGES[self.path]
            with open(os.path.join(HERE, name), "rb") as page:
                self.answer(200, page.read(), kind + "; charset=utf-8")
        else:
            self.call({})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        self.call(json.loads(body or b"{}"))

    def call(self, ask):
        handle = CALLS.get(self.path)
        if handle is None:
            self.answer(404, b'{"error": "no such call"}', "application/json")
            return
        self.answer(200, json.dumps(handle(ask)).encode(), "application/json")

    def answer(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def _serving(host, handler):
    """An HTTP server on a free port of that address, answering in threads of its own."""
    server = http.server.ThreadingHTTPServer((host, 0), handler)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


def start():
    global _server
    if _server is None:
        _server = _serving("127.0.0.1", Handler)
    return "http://127.0.0.1:%d/" % _server.server_address[1]


def stop():
    global _server, _transfer_server
    for server in (_server, _transfer_server):
        if server is not None:
            server.shutdown()
            server.server_close()
    _server = _transfer_server = None

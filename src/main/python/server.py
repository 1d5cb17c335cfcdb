"""The page's server, run through Chaquopy: start() serves the page on 127.0.0.1 and returns its
address, stop() ends it. The page's script calls the paths under /api, which call the Java
statics of MainActivity, Radio, Hotspot and FileBridge and answer in JSON."""
import http.server
import json
import os
import threading

from java import jclass

PACKAGE = "com.JaldeVel.JaldeVel."
MainActivity = jclass(PACKAGE + "MainActivity")
Radio = jclass(PACKAGE + "Radio")
Hotspot = jclass(PACKAGE + "Hotspot")
FileBridge = jclass(PACKAGE + "FileBridge")

HERE = os.path.dirname(os.path.abspath(__file__))
PAGES = {"/": ("page.html", "text/html"), "/page.js": ("page.js", "text/javascript"),
         "/page.css": ("page.css", "text/css")}

_server = None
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


CALLS = {"/api/status": status, "/api/fix": fix, "/api/pick": pick, "/api/collect": collect,
         "/api/downloads": downloads, "/api/open-file": open_file,
         "/api/open-downloads": open_downloads, "/api/landing/pick": pick_landing,
         "/api/landing/chosen": landing_chosen, "/api/landing": landing_state,
         "/api/landing/list": landing_list, "/api/landing/open": open_landing}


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


def start():
    global _server
    if _server is None:
        _server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Handler)
        _server.daemon_threads = True
        threading.Thread(target=_server.serve_forever, daemon=True).start()
    return "http://127.0.0.1:%d/" % _server.server_address[1]


def stop():
    global _server
    if _server is not None:
        _server.shutdown()
        _server.server_close()
        _server = None

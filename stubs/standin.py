#!/usr/bin/env python3
# Stand-in for the update server and the fleet-health server, for local runs and tests.
# Serves HTTPS on 127.0.0.1:443 by Host header. Normally started through stubs/run.sh.
import argparse, hashlib, hmac, json, os, shutil, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

NAMES = ["cdn.plus-updates.example", "cdn.vpn-updates.example", "fleet.example", "edge.example"]
UPDATE_HOSTS = NAMES[:2]
CDN = "https://cdn.vpn-updates.example/android/plus/"
PASS = "stubpass"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
UPDATE_APK = "tosha-vpn-plus-0.2.5.apk"
ROLLBACK_APK = "tosha-vpn-plus-rollback-0.2.3.apk"


def run(*cmd):
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), done.stdout, done.stderr))


def setup(state, manifest):
    os.chdir(state)
    shutil.rmtree("apk", ignore_errors=True)
    os.mkdir("apk")
    for name in ["truststore.p12", "signer.p12", "other.p12"]:  # keytool refuses to overwrite
        if os.path.exists(name):
            os.remove(name)
    san = "subjectAltName=" + ",".join("DNS:" + n for n in NAMES)
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-subj",
        "/CN=stand-in", "-addext", san, "-keyout", "tls.key", "-out", "tls.crt")
    run("keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-keystore", "truststore.p12",
        "-storepass", PASS, "-alias", "standin", "-file", "tls.crt")
    with open("hosts", "w") as f:
        f.writelines("127.0.0.1 %s\n" % n for n in NAMES)
    for ks, der in [("signer.p12", "signer.der"), ("other.p12", "other-signer.der")]:
        run("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS,
            "-alias", "key", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=Stand-in " + ks[:-4])
        run("keytool", "-exportcert", "-storetype", "PKCS12", "-keystore", ks, "-storepass", PASS,
            "-alias", "key", "-file", der)
    res = os.path.join(os.path.dirname(manifest), "res")
    for out, code, name, ks in [(UPDATE_APK, "27", "0.2.5-fleet-pilot", "signer.p12"),
                                (ROLLBACK_APK, "28", "0.2.3-rollback", "signer.p12")]:
        run("aapt", "package", "-f", "-M", manifest, "-S", res, "-I", FRAMEWORK,
            "--version-code", code, "--version-name", name, "--replace-version", "-F", "unsigned.apk")
        run("apksigner", "sign", "--v4-signing-enabled", "false", "--ks", ks,
            "--ks-pass", "pass:" + PASS, "--out", "apk/" + out, "unsigned.apk")
        os.remove("unsigned.apk")


def digest(path):
    with open(path, "rb") as f:
        data = f.read()
    return hashlib.sha256(data).hexdigest(), len(data)


def release():
    sha, size = digest("apk/" + UPDATE_APK)
    rsha, rsize = digest("apk/" + ROLLBACK_APK)
    return {"schema": "tosha-vpn-android-release.v1", "package": "org.alredex.vpn.plus",
            "version_name": "0.2.5-fleet-pilot", "version_code": 27,
            "apk_url": CDN + UPDATE_APK, "apk_sha256": sha, "size_bytes": size,
            "signer_certificate_sha256": digest("signer.der")[0],
            "release_notes": "Stand-in release 0.2.5-fleet-pilot.",
            "rollback_apk": {"label": "Откат на 0.2.3", "apk_url": CDN + ROLLBACK_APK,
                             "apk_sha256": rsha, "size_bytes": rsize, "source_commit": rsha[:12]}}


lock = threading.Lock()
invitations = set()
installs = {}  # installation id -> {"secret": str, "events": [dict]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype="application/json", note=""):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print(self.command, self.host, self.path, status, note, flush=True)

    def route(self):
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.host in UPDATE_HOSTS:
            return self.update(url.path)
        if self.host == "fleet.example" and url.path.startswith("/fleet-health/"):
            return self.fleet(url.path[len("/fleet-health"):])
        self.reply(404, {"error": "not found"})

    do_GET = do_POST = do_DELETE = route

    def update(self, path):
        if self.command == "GET" and path == "/android/plus/latest.json":
            return self.reply(200, release())
        name = path[len("/android/plus/"):]
        if self.command == "GET" and path.startswith("/android/plus/") and name.endswith(".apk") \
                and name in os.listdir("apk"):
            with open("apk/" + name, "rb") as f:
                return self.reply(200, f.read(), "application/vnd.android.package-archive")
        self.reply(404, {"error": "not found"})

    def body(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        value = json.loads(data)
        if not isinstance(value, dict):
            raise ValueError
        return value

    def authorized(self, iid):
        auth = self.headers.get("Authorization") or ""
        inst = installs.get(iid)
        return inst is not None and auth.startswith("Bearer ") and \
            hmac.compare_digest(auth[7:].encode(), inst["secret"].encode())

    def fleet(self, path):
        try:
            with lock:
                if self.command == "POST" and path == "/v1/enroll":
                    return self.enroll(self.body())
                if self.command == "POST" and path == "/v1/events":
                    return self.events(self.body())
                if self.command == "DELETE" and path == "/v1/me":
                    iid = self.query.get("installation_id")
                    if iid not in installs:
                        return self.reply(404, {"error": "unknown installation"})
                    if not self.authorized(iid):
                        return self.reply(401, {"error": "unauthorized"})
                    del installs[iid]
                    return self.reply(200, {"deleted": True})
                if self.command == "GET" and path == "/_stub/state":
                    inst = installs.get(self.query.get("installation_id"))
                    return self.reply(200, {"enrolled": inst is not None,
                                            "events": inst["events"] if inst else []})
            self.reply(404, {"error": "not found"})
        except (ValueError, TypeError, KeyError):
            self.reply(400, {"error": "bad request"})

    def enroll(self, req):
        iid, inv, secret = req["installation_id"], req["invitation"], req["client_secret"]
        if not all(isinstance(v, str) and v for v in (iid, inv, secret)):
            raise ValueError
        if inv not in invitations:
            return self.reply(403, {"error": "invitation not accepted"}, note="enroll refused")
        invitations.discard(inv)
        installs[iid] = {"secret": secret, "events": []}
        self.reply(200, {"enrolled": True, "installation_id": iid}, note="enrolled")

    def events(self, req):
        iid, items = req["installation_id"], req["events"]
        if not self.authorized(iid):
            return self.reply(401, {"error": "unauthorized"})
        if not isinstance(items, list) or not all(
                isinstance(e, dict) and type(e.get("seq")) is int for e in items):
            raise ValueError
        kept = installs[iid]["events"]
        seen = {e["seq"] for e in kept}
        kept.extend(e for e in items if e["seq"] not in seen)
        ack = max([e["seq"] for e in kept], default=0)
        self.reply(200, {"ack_sequence": ack}, note="%d events, ack %d" % (len(items), ack))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--state", required=True)
    parser.add_argument("--manifest", required=True)
    parser.add_argument("--invitation", action="append", default=[])
    args = parser.parse_args()
    manifest = os.path.abspath(args.manifest)
    os.makedirs(args.state, exist_ok=True)
    if os.path.exists(os.path.join(args.state, "ready")):
        os.remove(os.path.join(args.state, "ready"))
    setup(args.state, manifest)
    invitations.update(args.invitation)
    with open("invitations", "w") as f:
        f.writelines(code + "\n" for code in args.invitation)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain("tls.crt", "tls.key")
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    # Handshakes happen lazily in the request threads, so a slow client cannot block accept().
    server.socket = tls.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    open("ready", "w").close()
    print("stand-in ready on 127.0.0.1:443", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())

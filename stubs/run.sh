#!/usr/bin/env bash
# Usage: bash stubs/run.sh CMD ARGS...
# Starts the stand-in servers (stubs/standin.py) with state in target/stubs, runs CMD ARGS,
# stops the servers and exits with CMD's exit code.
# Env: STUB_INVITATIONS (space separated invitation codes), STUB_MANIFEST (manifest path).
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
state="$root/target/stubs"
mkdir -p "$state"
rm -f "$state/ready"
args=()
for code in ${STUB_INVITATIONS:-standin-fleet-invitation-0123456789abcdefABCDEF}; do
  args+=(--invitation "$code")
done
manifest="$(realpath -m "${STUB_MANIFEST:-$root/src/main/AndroidManifest.xml}")"
(cd "$root" && exec python3 -u stubs/standin.py --state "$state" --manifest "$manifest" "${args[@]}") \
  >"$state/standin.log" 2>&1 &
pid=$!
stop() { kill "$pid" 2>/dev/null || true; wait "$pid" 2>/dev/null || true; rm -f "$state/ready"; }
trap stop EXIT
fail() { echo "stand-in: $1 (log: $state/standin.log)" >&2; tail -n 20 "$state/standin.log" >&2; exit 1; }
for _ in $(seq 600); do
  kill -0 "$pid" 2>/dev/null || fail "server exited during start"
  if [ -f "$state/ready" ] && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    set +e
    "$@"
    rc=$?
    exit "$rc"
  fi
  sleep 0.1
done
fail "not ready after 60s"

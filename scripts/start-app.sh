#!/usr/bin/env bash
# Starts the stand-in comics server on a free local port, starts the app's launcher activity under
# Robolectric against it (src/test/java/com/albevex/mhly/AppLauncher.kt), then stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java stubs/comics-server/ComicsServer.java "$port" stubs/comics-server/series.tsv &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dcomics.api.url="http://127.0.0.1:$port" \
    | grep -E '^(banner|recommend|latest|history|favourites|screenshot): |Tests run:|BUILD|ERROR'

#!/usr/bin/env bash
# Starts the app as its users start it: the server replacement on 127.0.0.1, then the launcher
# activity under Robolectric (the Android host here), printing what its first screen shows.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q test-compile
rm -f target/server.port
java -cp target/test-classes stubs.AppServer > target/server.port &
server=$!
trap 'kill $server' EXIT
while [ ! -s target/server.port ]; do sleep 0.2; done
read -r port secureport < target/server.port
echo "Server replacement on 127.0.0.1:$port (HTTPS relay on $secureport)"
mvn -B -ntp surefire:test -Dtest=AppLauncher -Deshurim.server.port="$port" -Deshurim.server.secureport="$secureport" | grep -v '^\[INFO\]'

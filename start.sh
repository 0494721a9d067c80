#!/usr/bin/env bash
# The start: builds, then runs the stand-in game server and the app (SplashScreen) under Robolectric.
# Commands come from standard input, or from the file named as the first argument (see README).
set -euo pipefail
cd "$(dirname "$0")"
export CALLBREAK_SERVER_PORT="${CALLBREAK_SERVER_PORT:-3000}"
export CALLBREAK_ENCRYPTION_KEY="${CALLBREAK_ENCRYPTION_KEY:-local-passphrase}"
export CALLBREAK_INIT_VECTOR="${CALLBREAK_INIT_VECTOR:-local-init-vector}"
export CALLBREAK_CHOOSE_SERVER_URL="${CALLBREAK_CHOOSE_SERVER_URL:-http://127.0.0.1:$CALLBREAK_SERVER_PORT/choose}"
# builds when a source is newer than the last build, so that a second start leaves a running one's classes alone
if [ ! -f target/start.stamp ] || [ -n "$(find pom.xml src stubs -newer target/start.stamp -print -quit)" ]; then
  mvn -B -q test-compile < /dev/null
  touch target/start.stamp
fi
exec java @target/app.args com.velveza.callbreakmultiplayer.AppConsole "$@"

#!/usr/bin/env bash
# Starts the stand-in game server (stubs/gameserver) and then the game in MicroEmulator's window,
# pointed at it through the JVM's proxy settings. Build first with `mvn -B package`.
set -eu
cd "$(dirname "$0")"
port=${1:-8080}
java -cp target/classes gameserver.GameServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$port" -cp "target/classes:target/lib/*" org.microemu.app.Main scramble.Scramble

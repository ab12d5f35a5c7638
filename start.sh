#!/usr/bin/env bash
# Starts the stand-in host with the launch plugin and the mod on a game directory: ./start.sh client|server <gameDir>
# (after `mvn -B install`). The mod jar is copied into <gameDir>/mods/.
set -euo pipefail
root="$(cd "$(dirname "$0")" && pwd)"
if [ $# -ne 2 ] || { [ "$1" != client ] && [ "$1" != server ]; }; then echo "usage: $0 client|server <gameDir>" >&2; exit 2; fi
mkdir -p "$2/mods"
cp -p "$root/001_renrelio/target/renrelio-1.0.0.jar" "$2/mods/"
exec java -Dlog4j.provider=org.apache.logging.log4j.simple.internal.SimpleProvider -Dorg.apache.logging.log4j.simplelog.level=INFO -Dorg.apache.logging.log4j.simplelog.logFile=system.out \
  -cp "$root/stubs/target/renrelio-stubs-1.0.0.jar:$root/002_bootstrap/target/renrelio-bootstrap-1.0.0.jar:$(cat "$root/stubs/target/host-classpath.txt")" \
  cpw.mods.modlauncher.Launcher "$1" "$2"

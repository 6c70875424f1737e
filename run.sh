#!/bin/sh
# Starts the host: ./run.sh <fabric|forge|neoforge> [gameDir, default ./run]; console lines come from standard input.
D=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$D/mod/target/classpath.txt" ] || [ ! -d "$D/mod/target/classes" ] || [ ! -d "$D/stubs/target/classes" ]; then
  (cd "$D" && mvn -q -DskipTests package) || exit 1
fi
exec java -cp "$D/mod/target/classes:$D/stubs/target/classes:$(cat "$D/mod/target/classpath.txt")" host.boot.Launcher "$@"

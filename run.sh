#!/usr/bin/env bash
# Starts the stand-in game with the mod, reading player actions from standard input.
# Build first (README). Extra JVM options, such as -Dstandin.voicechat=true, go in JAVA_OPTS;
# extra class path entries (the example mod) in EXTRA_CP.
cd "$(dirname "$0")" || exit 1
exec java -Djava.awt.headless=true $JAVA_OPTS \
    -cp "target/classes:$(cat target/classpath.txt)${EXTRA_CP:+:$EXTRA_CP}" standin.Launcher "$@"

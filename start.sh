#!/usr/bin/env bash
# Starts the outside servers' stand-ins, then the help desk in Jetty (port jetty.port, default
# 8080) with its working directory in bin/. Extra arguments go to Maven (e.g. -Djetty.port=9090).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" com.adventnet.standins.StandIns &
trap 'kill $! 2>/dev/null' EXIT
mkdir -p bin && cd bin
mvn -B -f ../pom.xml jetty:run "$@"

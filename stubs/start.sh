#!/usr/bin/env bash
# The start command: builds, then runs the host (stubs/obu/standin/Host.java), which starts
# MainActivity under Robolectric with the OBU stand-in powered on and reads one action a line
# from standard input. Usage: bash stubs/start.sh [settings file, default stubs/obu.properties]
set -e
settings=$(realpath "${1:-$(dirname "$0")/obu.properties}")
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/host.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dobu.settings="$settings" \
    -cp "target/test-classes:target/classes:$(cat target/host.classpath)" obu.standin.Host

#!/usr/bin/env bash
# Starts the stand-in server with the plugin in the folder run/ and reads console lines from
# standard input. Options: --without PlaceholderAPI, --without MiniPlaceholders, --folder DIR.
set -euo pipefail
cd "$(dirname "$0")"
. ./jdk.sh
mvn -B -q -f stubs/pom.xml install >&2
# The plugin's classes with the stand-ins; the real FastBoard stays off the class path.
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath \
    -DincludeScope=compile -DexcludeArtifactIds=fastboard >&2
exec java -cp "target/classes:$(cat target/start.classpath)" standin.Console "$@"

#!/usr/bin/env bash
# Builds the stand-in host in stubs/, then the plugin: compiles, runs every test and packages the
# shaded plugin jar (target/vscoreboard-1.0.0.jar).
set -euo pipefail
cd "$(dirname "$0")"
. ./jdk.sh
mvn -B -q -f stubs/pom.xml install
mvn -B package "$@"

#!/usr/bin/env bash
# Builds the app and runs all its tests, with the servers' stand-in running.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/iniciar.sh
trap 'bash stubs/parar.sh' EXIT
mvn -B test "$@"

#!/usr/bin/env bash
# The start: the app on its host (Robolectric), with the servers' stand-in running, carrying out
# the steps given as arguments (see src/example/java/com/telleto/teclado/Inicio.java).
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/iniciar.sh
trap 'bash stubs/parar.sh' EXIT
passos=$(IFS='|'; echo "$*")
mvn -q -B test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false "-Dpassos=$passos"

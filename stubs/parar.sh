#!/usr/bin/env bash
# Stops the stand-in started by iniciar.sh, by its own PID.
cd "$(dirname "$0")"
[ -f run/pid ] && kill "$(cat run/pid)" 2>/dev/null
rm -f run/pid

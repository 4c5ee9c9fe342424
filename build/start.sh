#!/usr/bin/env bash
# Starts the app in Robolectric, its host, and prints what its parts show (see AppStart).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppStart -Dsurefire.printSummary=false -DtrimStackTrace=false

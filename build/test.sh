#!/usr/bin/env bash
# Builds the app and runs all its tests. Everything is fetched online first; the tests then run
# with Maven offline inside a network namespace made here, which reaches no address outside this
# machine: only loopback, and a veth pair whose one end is 10.77.0.1/24 (the LG TV scan's subnet).
# Arguments are handed to Maven (e.g. -Dtest=StartTest).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
exec unshare -n bash -c '
  set -e
  ip link set lo up
  ip link add veth0 type veth peer name veth1
  ip addr add 10.77.0.1/24 dev veth0
  ip link set veth0 up
  ip link set veth1 up
  mvn -B -o test "$@"' bash "$@"

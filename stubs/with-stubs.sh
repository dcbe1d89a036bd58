#!/usr/bin/env bash
# Starts the stand-in servers (stubs/StubServers.java) on 127.0.0.1:443, runs the given
# command with them up, then stops them. Their log goes to target/stubs.log.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/StubServers.java > target/stubs.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for i in $(seq 1 60); do
  grep -q "listening" target/stubs.log && break
  kill -0 $pid 2>/dev/null || { cat target/stubs.log; exit 1; }
  sleep 1
done
"$@"

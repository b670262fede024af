#!/bin/sh
# Starts the stand-ins (time and web service) and runs the launcher, startTime, under Robolectric,
# the app's host here; it prints the synced time and the screen that startTime opened.
set -e
cd "$(dirname "$0")"
sh stubs/start-time.sh
java stubs/ws/WsStub.java 80 stubs/wsdata.txt &
WS=$!
trap 'kill $WS' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

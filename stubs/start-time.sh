#!/bin/sh
# Starts Debian's chronyd as the SNTP stand-in on 127.0.0.1:123 (config: stubs/chrony.conf),
# unless it already runs (pidfile) or something already serves UDP port 123.
# -x: do not try to set the system clock.
DIR=$(cd "$(dirname "$0")" && pwd)
CONF="$DIR/chrony.conf"
PIDFILE=/run/timbapp-chronyd.pid
CHRONYD=${CHRONYD:-/usr/sbin/chronyd}

if [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "chronyd already running (pid $(cat "$PIDFILE"))"
    exit 0
fi
if command -v ss >/dev/null 2>&1 && ss -Hlun 'sport = :123' 2>/dev/null | grep -q .; then
    echo "UDP port 123 already served"
    exit 0
fi
"$CHRONYD" -x -f "$CONF" || exit 1
i=0
while [ $i -lt 20 ] && ! [ -s "$PIDFILE" ]; do sleep 0.1; i=$((i+1)); done
echo "chronyd started (pid $(cat "$PIDFILE" 2>/dev/null)), serving 127.0.0.1:123"

#!/usr/bin/env bash
# Starts the broker stand-in (mosquitto.conf beside this file) in the background, unless it is
# already listening, and waits until both of its ports answer.
set -eu
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; then
    sed "s#^certfile .*#certfile $PWD/server.crt#; s#^keyfile .*#keyfile $PWD/server.key#" mosquitto.conf > /tmp/flirgwapp-mosquitto.conf
    nohup mosquitto -c /tmp/flirgwapp-mosquitto.conf > /tmp/flirgwapp-mosquitto.log 2>&1 &
fi
for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/1884) 2>/dev/null; then exit 0; fi
    sleep 0.2
done
echo "mosquitto did not start: $(cat /tmp/flirgwapp-mosquitto.log)" >&2
exit 1

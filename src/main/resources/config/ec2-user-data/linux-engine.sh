#!/bin/bash
# First boot of a Linux load engine: installs the engine from $INSTALLER_URL and starts it on the RMI port 1099.
set -e
apt-get update -q && apt-get install -q -y openjdk-17-jre-headless curl
mkdir -p /opt/loadengine
curl -fsSL "$INSTALLER_URL" | tar -xz -C /opt/loadengine
cd /opt/loadengine
nohup java -cp "classes:lib/*" com.aldelix.trainer.server.RemotePlaybackEngine autorestart > engine.log 2>&1 &

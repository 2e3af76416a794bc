#!/bin/sh
# Starts the KNX configuration box in the foreground.
# Settings: KNXBOX_HTTP_PORT (default 8080), KNXBOX_DATA_DIR (default ./data: config tree, db, files),
# KNXBOX_HOMESERVER_PORT (unset: no home automation server stand-in; set: it listens on localhost there).
cd "$(dirname "$0")" || exit 1
exec java -Dorg.osgi.service.http.port="${KNXBOX_HTTP_PORT:-8080}" ${KNXBOX_HOMESERVER_PORT:+-Dknxbox.homeserver.port=$KNXBOX_HOMESERVER_PORT} \
  -Dknxbox.data.dir="${KNXBOX_DATA_DIR:-$PWD/data}" \
  -Dfelix.config.properties=file:conf/config.properties -cp "bin/felix.jar:lib/*" org.apache.felix.main.Main

#!/bin/bash
# Starts the Eclipse host through org.eclipse.equinox.launcher.
# Usage: start.sh headless|gui -data <workspace> [application arguments]
H=$(cd "$(dirname "$0")" && pwd)
mode=${1:?headless or gui}; shift
exec java -jar "$H"/plugins/org.eclipse.equinox.launcher-*.jar -configuration "$H/configuration-$mode" -consoleLog "$@"

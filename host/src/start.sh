#!/bin/bash
# Starts the Eclipse host through org.eclipse.equinox.launcher.
# Usage: start.sh headless|gui -data <workspace> [application arguments]
# As the native launcher does, exit code 23 restarts with the same arguments and 24 relaunches with
# the command line the application left in eclipse.exitdata, which the Java launcher prints last.
H=$(cd "$(dirname "$0")" && pwd)
mode=${1:?headless or gui}; shift
out=$(mktemp); trap 'rm -f "$out"' EXIT
args=(-configuration "$H/configuration-$mode" -consoleLog "$@")
while :; do
  java -jar "$H"/plugins/org.eclipse.equinox.launcher-*.jar "${args[@]}" | tee "$out"
  rc=${PIPESTATUS[0]}
  case $rc in
    23) ;;
    24) n=$(grep -nxF -- -configuration "$out" | tail -n1 | cut -d: -f1)
        mapfile -t args < <(tail -n +"$n" "$out" | grep -v '^$');;
    *) exit $rc;;
  esac
done

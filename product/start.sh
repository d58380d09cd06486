#!/bin/sh
# Starts the platform from this product folder (needs a display). The workbench's restart
# (exit code 23) starts it again. The stand-ins of stubs/ are put on the PATH.
cd "$(dirname "$0")"
export PATH="$PWD/stubs:$PATH"
while :; do
  java -jar plugins/org.eclipse.equinox.launcher.jar -configuration configuration -data workspace -consoleLog "$@"
  code=$?
  [ "$code" = 23 ] || exit "$code"
done

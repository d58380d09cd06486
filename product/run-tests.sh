#!/bin/sh
# Runs the test fragment's test application in a copy of the assembled product (fresh
# configuration and workspace), under the current DISPLAY or a private Xvfb when none is set.
set -e
cd "$(dirname "$0")/target"
rm -rf test-run && mkdir -p test-run && cp -r platform test-run/install
cd test-run
TP=$(cd ../testplugins && pwd)
sed -e "s|^osgi.bundles=.*|&,$(ls "$TP" | sed "s|^|reference:file:$TP/|" | paste -sd, -)|" \
    -e 's|^eclipse.application=.*|eclipse.application=com.obvelin.huawei.platform.ui.testapp|' \
    install/configuration/config.ini > config.ini && mv config.ini install/configuration/config.ini
if [ -z "$DISPLAY" ]; then
  Xvfb :97 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 & XPID=$!
  export DISPLAY=:97; sleep 2
fi
export PATH="$PWD/install/stubs:$PATH" HIUPDATER_LOG_DIR="$PWD"
set +e
timeout 1200 java ${TEST_ONLY:+-Dtest.only=$TEST_ONLY} -jar install/plugins/org.eclipse.equinox.launcher.jar -configuration install/configuration \
  -data workspace -consoleLog 2>&1 | tee test.log
code=$?
[ -n "$XPID" ] && kill $XPID
grep -Eq '^[0-9]+ passed, 0 failed$' test.log && exit 0
echo "tests failed (launcher exit $code)"; exit 1

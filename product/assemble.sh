#!/bin/sh
# Assembles the runnable product folder target/platform from what Maven copied into target/:
# plugins/ (the bundles; plain jars wrapped as bundles with bnd), configuration/config.ini,
# the product files of root/ and the stand-ins of ../stubs. The test bundles go to target/testplugins.
set -e
cd "$(dirname "$0")/target"
rm -rf platform testplugins
mkdir -p platform/plugins platform/configuration testplugins
cp bundles/*.jar platform/plugins/
for j in platform/plugins/com.obvelin.huawei.platform.tests.jar platform/plugins/junit-*.jar \
         platform/plugins/opentest4j.jar platform/plugins/apiguardian-api.jar; do
  [ -f "$j" ] && mv "$j" testplugins/
done
w() { # w <jar-prefix> <bsn> <bundle-version> [package-export-version]: named as the Eclipse manifests require
  printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n-nouses: true\n-noextraheaders: true\n' "${4:-$3}" > towrap/wrap.bnd
  java -jar tools/biz.aQute.bnd.jar wrap -f -b "$2" -v "$3" -p towrap/wrap.bnd -o "platform/plugins/$2.jar" towrap/$1-[0-9]*.jar
}
w xml-apis-ext        org.w3c.css.sac             1.3.1 1.3.0
w batik-css           org.apache.batik.css        1.17.0
w batik-util          org.apache.batik.util       1.17.0
w batik-constants     org.apache.batik.constants  1.17.0
w batik-i18n          org.apache.batik.i18n       1.17.0
w xmlgraphics-commons org.apache.xmlgraphics      2.9.0
w commons-logging     org.apache.commons.logging  1.0.4
cp -r ../root/. platform/
mkdir -p platform/stubs && cp ../../stubs/* platform/stubs/ && chmod +x platform/stubs/*
cp ../start.sh platform/ && chmod +x platform/start.sh
{
  echo "osgi.framework=file:plugins/org.eclipse.osgi.jar"
  printf 'osgi.bundles='
  ls platform/plugins | grep -vx 'org.eclipse.osgi.jar' \
    | sed -e 's/^org\.apache\.felix\.scr\.jar$/&@2:start/' -e 's/^org\.eclipse\.core\.runtime\.jar$/&@start/' \
          -e 's/^com\.obvelin\.huawei\.platform\.core\.jar$/&@start/' -e 's/^/reference:file:/' | paste -sd, -
  echo "osgi.bundles.defaultStartLevel=4"
  echo "org.osgi.framework.bootdelegation=javax.*,org.xml.*,org.w3c.*"
  echo "osgi.nl=en_US"
  echo "eclipse.application=com.obvelin.huawei.platform.ui.application"
} > platform/configuration/config.ini

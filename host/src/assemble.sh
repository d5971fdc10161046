#!/bin/bash
# Lays out the Eclipse install in <target>/eclipse: wraps the plain batik-css and commons-jxpath jars as
# bundles, writes the headless and GUI configurations and copies the start script.
set -euo pipefail
T=$(cd "$1" && pwd); E=$T/eclipse; W=$T/wrapsrc
cd "$W"
BV=$(ls batik-css-*.jar | sed -E 's/batik-css-([0-9.]+)\.jar/\1/')
INC=$(ls batik-css-*.jar batik-util-*.jar batik-i18n-*.jar batik-constants-*.jar xml-apis-ext-*.jar | sed 's/^/@/' | paste -sd, -)
cat > batik.bnd <<BND
Bundle-SymbolicName: org.apache.batik.css
Bundle-Version: ${BV}.0
-includeresource: ${INC}
-exportcontents: org.apache.batik.*;version=${BV}.0, org.w3c.css.sac.*;version=1.3.0, org.w3c.dom.svg;version=1.1.0, org.w3c.dom.smil;version=1.0.0
Import-Package: *;resolution:=optional
-nouses: true
-fixupmessages: "Classes found in the wrong directory"; is:=ignore
BND
java -jar biz.aQute.bnd-*.jar do -o "$E/plugins/org.apache.batik.css-${BV}.0.jar" batik.bnd
printf 'Export-Package: org.apache.commons.jxpath.*;version=1.3.0\nImport-Package: *;resolution:=optional\n' > jxpath.bnd
java -jar biz.aQute.bnd-*.jar wrap -f -b org.apache.commons.jxpath -v 1.3.0 -p jxpath.bnd \
  -o "$E/plugins/org.apache.commons.jxpath-1.3.0.jar" commons-jxpath-1.3.jar
for a in core analysis-common analysis-smartcn; do
  j=$(ls lucene-$a-*.jar); v=${j#lucene-$a-}; v=${v%.jar}
  printf 'Export-Package: org.apache.lucene.*;version=%s\nImport-Package: *;resolution:=optional\n' "$v" > lucene.bnd
  java -jar biz.aQute.bnd-*.jar wrap -f -b org.apache.lucene.$a -v "$v" -p lucene.bnd -o "$E/plugins/org.apache.lucene.$a-$v.jar" "$j"
done

# every bundle in plugins/ but the framework and the launcher; the first four start early
cd "$E/plugins"
bundles() {
  for j in *.jar; do
    case $j in org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue;; esac
    unzip -p "$j" META-INF/MANIFEST.MF 2>/dev/null | grep '^Bundle-SymbolicName' >/dev/null || continue
    case $j in
      org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) echo "$j@2:start";;
      org.eclipse.core.runtime-*) echo "$j@start";;
      *) echo "$j";;
    esac
  done | paste -sd, -
}
FW=$(ls org.eclipse.osgi-*.jar)
for mode in headless gui; do
  case $mode in
    headless) app=com.novell.idm.rcp.DesignerHeadless;;
    gui) app="com.novell.idm.rcp.DesignerApplication
eclipse.product=com.novell.idm.rcp.product";;
  esac
  rm -rf "$E/configuration-$mode"; mkdir -p "$E/configuration-$mode"
  cat > "$E/configuration-$mode/config.ini" <<INI
osgi.bundles=$(bundles)
osgi.bundles.defaultStartLevel=4
osgi.framework=file:plugins/$FW
eclipse.application=$app
INI
done
cp "$(dirname "$0")/start.sh" "$E/start.sh"
chmod +x "$E/start.sh"

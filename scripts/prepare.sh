#!/bin/bash
# Runs before mvn: copies the AARs named in pom.xml (execution copy-aars) to .aars/, unpacks their classes.jar
# (libs/*.jar merged in), res/ and AndroidManifest.xml, rewrites their resources for Debian's aapt v1, and makes
# the stand-in server's certificate and trust store, the placeholder art and the fonts (scripts/art.py).
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:copy@copy-aars
for aar in .aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml 'libs/*' -d "$d" 2>/dev/null || true
  for lib in "$d"/libs/*.jar; do
    [ -f "$lib" ] || continue
    rm -rf "$d/libtmp" && mkdir "$d/libtmp" && unzip -q -o "$lib" -d "$d/libtmp" -x 'META-INF/*'
    jar uf "$d/classes.jar" -C "$d/libtmp" . && rm -rf "$d/libtmp"
  done
done
python3 scripts/aar-res-fix.py .aars
mkdir -p src/main/assets/fonts src/main/res/mipmap-mdpi && python3 scripts/art.py
bash stubs/make-certs.sh

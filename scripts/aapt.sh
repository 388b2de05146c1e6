#!/bin/bash
# Run by Maven in initialize: Debian's aapt compiles src/main/res with the AARs' res (see prepare.sh) into
# target/android/resources.ap_, generates R for the app and for every AAR package, and writes the
# test_config.properties through which Robolectric finds the manifest, resources and assets.
set -e
cd "$(dirname "$0")/.."
out=$PWD/target/android gen=target/generated-sources/r cfg=target/test-classes/com/android/tools
rm -rf "$gen" target/main-java && mkdir -p "$out" "$gen" "$cfg" src/main/assets
args=() pkgs=()
for d in .aars/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cp src/main/AndroidManifest.xml "$out/AndroidManifest.xml"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.renrovel.anytimetelemedicine
PROPS

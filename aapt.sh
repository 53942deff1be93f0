#!/bin/bash
# generate-sources step, run after maven-dependency-plugin copied every AAR to target/aar/*.aar:
# 1. unpacks each AAR; its classes.jar goes into target/classes (so onto the compile and test class path);
# 2. aapt 1 compiles app res + every AAR's res into target/resources.ap_ and writes R.java for the
#    app package and for each library package that has resources (--extra-packages);
# 3. writes Robolectric's com/android/tools/test_config.properties (binary resources mode).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target M=src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk
pkgof() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
res=(-S src/main/res) pkgs=()
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" AndroidManifest.xml R.txt classes.jar 'res/*' -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(pkgof "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$M" "${res[@]}" -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/$M
android_merged_assets=$PWD/src/main/assets
android_custom_package=$(pkgof "$M")
PROPS

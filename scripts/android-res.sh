#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after dependency:copy-dependencies
# has copied the AARs to target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  - unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes (test AARs -> target/test-classes)
#  - runs aapt over app res + all AAR res -> R.java for app + every library package, and target/app.ap_
#  - writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ANDROID_ALL_JAR=${1:-}   # optional: android-all jar -> stub 'android' package with the public resources added after API 29
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S "$BASE/src/main/res")
pkgs=()
# Capacitor's Android library, compiled from its npm package (its namespace is com.getcapacitor.android)
CAP=$BASE/node_modules/@capacitor/android/capacitor/src/main
if [ -d "$CAP/res" ]; then res_args+=(-S "$CAP/res"); pkgs+=(com.getcapacitor.android); fi
asset_args=()
[ -d "$CAP/assets" ] && asset_args=(-A "$CAP/assets")
unpack() { # $1=aar $2=classes-dir
  local aar=$1 out=$2 d
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do unzip -q -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null || true; done; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    python3 "$BASE/scripts/aar-res-fixup.py" "$d/res"   # aapt2-only syntax -> aapt1
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
shopt -s nullglob
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
stub_args=()
if [ -n "$ANDROID_ALL_JAR" ]; then
  S=$T/fwstub
  if [ ! -f "$S/stub.apk" ] || [ "$ANDROID_ALL_JAR" -nt "$S/stub.apk" ]; then
    rm -rf "$S"; mkdir -p "$S"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
    python3 "$BASE/scripts/fwstub.py" "$ANDROID_ALL_JAR" "$FRAMEWORK" "$S/res"
    aapt package -f -x -M "$S/AndroidManifest.xml" -S "$S/res" -F "$S/stub.apk"
  fi
  stub_args=(-I "$S/stub.apk")
fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$APP_PKG\$" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" "${stub_args[@]}" -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/app.ap_" 2>&1 | { grep -vE 'ResourceType W|^warning: Package not found for resource #0101' || true; }
[ "${PIPESTATUS[0]}" = 0 ] || exit 1

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt OK: $(ls "$T"/aar/main/*.aar | wc -l) main AARs, packages: $extra"

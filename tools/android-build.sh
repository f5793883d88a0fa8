#!/bin/bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the classes of every AAR Maven resolved onto the class paths (main AARs into
# target/classes, test-only AARs into target/test-classes), runs aapt once over the app's and the
# AARs' resources to make every R class and the resources apk, and writes the
# test_config.properties through which Robolectric finds the manifest and that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
    "$T/generated-test-resources/com/android/tools"

# build-classpath writes ':'-separated paths with no trailing newline.
list() { tr ':' '\n' < "$1"; echo; }
main_aars=$(list "$T/aars-main.txt" | sed '/^$/d' | sort -u)
test_only=$(comm -13 <(echo "$main_aars") <(list "$T/aars-test.txt" | sed '/^$/d' | sort -u))

res_args=()
packages=()
unpack() {
    local aar=$1 dest=$2 dir
    dir="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
for aar in $main_aars; do unpack "$aar" "$T/classes"; done
for aar in $test_only; do unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=info.infoapp.tospsc
EOF

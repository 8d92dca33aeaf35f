#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's jars into the class output (test-only AARs
# into the test output), compile the resources with aapt into target/resources.apk and R.java, and
# tell Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    out="$t/test-classes"
    if [[ -f "$t/aar/main/$name.aar" ]]; then
        out="$t/classes"
        [[ -d "$dir/res" ]] && res+=(-S "$dir/res")
        if [[ -s "$dir/R.txt" ]]; then
            pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f "$jar" ]] && unzip -qo "$jar" -d "$out"
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$extra" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$t")/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.downloader.vidio
PROPS

#!/usr/bin/env bash
# Android build step, run by Maven before compiling (pom.xml, generate-sources) with Capacitor's
# src/main folder as its argument. Maven never puts an AAR on a class path, so the classes of the
# AARs in target/aar go into target/classes; Debian's aapt links Capacitor's and the AARs'
# resources into the libraries' R classes and the resource package that Robolectric loads.
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$a" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
    done
    if [ -d "$d/res" ]; then
        # aapt v1 takes an id only as <item type="id">.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S "$cap/res" "${res[@]}" -A "$cap/assets" -I "$t/android-14.jar" -J "$t/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
END

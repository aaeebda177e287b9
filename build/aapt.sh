#!/usr/bin/env bash
# Joins the AndroidX and other AAR libraries into the build: unpacks each AAR from target/aar, puts its
# classes into target/classes, and has aapt make download.bible.R and each library's R from all resources.
set -e
framework="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/device/data/data/download.bible/databases"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    # Newer libraries declare ids as <id name="..."/>, which this aapt reads only as <item type="id" .../>.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
# AARs that only the tests use (Robolectric's androidx.test) go to the test classes.
mkdir -p "$t/test-classes"
for aar in "$t"/aar-test/*.aar; do
    [ -f "$aar" ] && unzip -q -o -p "$aar" classes.jar > "$t/test.jar" && unzip -q -o "$t/test.jar" -d "$t/test-classes"
done
rm -f "$t/test.jar"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} -I "$framework" -A src/main/assets \
    -F "$t/resources.ap_"

#!/bin/bash
# Puts the AARs' classes on the class path and builds the app's resources with aapt:
# android.sh <target dir> <framework-res.apk>; the AARs lie in <target>/aars/main and /test
set -e
target=$1; framework=$2
mkdir -p "$target/aar" "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aars/test/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    out="$target/aar-test-classes"
    [ -f "$target/aars/main/$(basename "$aar")" ] && out="$target/classes"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
base=$(cd "$(dirname "$0")/.." && pwd)
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay -I "$framework" \
    -F "$target/resources.ap_" --extra-packages "$extra"

#!/usr/bin/env bash
# Unpacks the support library's AARs (copied to target/aars by Maven) and makes R and the resource
# apk from src/main/res, src/main/assets and every AAR's res with Debian's aapt.
# Argument: the framework-res.apk of Debian's android-framework-res.
set -euo pipefail
frameworkRes="$1"
out=target
rm -rf "$out/aars-unpacked"
mkdir -p "$out/aars-unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
resDirs=()
packages=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aars-unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    # androidx.test comes with Robolectric and belongs to the tests only.
    case "$name" in
        androidx.test.*) classes="$out/test-classes" ;;
        *) classes="$out/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        resDirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    "${resDirs[@]}" -I "$frameworkRes" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

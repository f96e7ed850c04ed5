#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): puts each unpacked AAR's classes beside the app's
# classes, compiles src/main/res with every library's res/ through Debian's aapt into R.java files
# and one resource apk, and writes the config that tells Robolectric where they are.
set -euo pipefail
list=$1; target=$2; aars=$target/aar
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=(); packages=()
rm -rf "$aars"; mkdir -p "$aars"
for aar in $(tr ':' ' ' < "$list"); do
    dir=$aars/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ] && [ -f "$dir/AndroidManifest.xml" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.melnero.tone
PROPS

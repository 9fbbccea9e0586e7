#!/usr/bin/env bash
# Unpacks the AAR libraries (classes into the class output, resources for aapt) and runs
# Debian's aapt v1: R classes for the app, corelib and every library package, plus the
# resource apk and the config that Robolectric reads from the test class path.
set -euo pipefail
target=$1
framework=$2
base=$(pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=(cn.com.garrolix.corelib)
unpack() { # aar, destination of its classes
    local aar=$1 dest=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p "$work/$name"
    unzip -qo "$aar" -d "$work/$name"
    [ -f "$work/$name/classes.jar" ] && unzip -qo "$work/$name/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
        # aapt v1 does not read two aapt2 forms
        find "$work/$name/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
            's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="$1"/>#g; s#<attr name="(android:[^"]+)" format="[^"]*"\s*/>#<attr name="$1"/>#g'
        res_args+=(-S "$work/$name/res")
        local pkg
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/all/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=cn.com.garrolix.xrm
PROPS

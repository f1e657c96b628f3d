#!/bin/bash
# Does the Android build steps that Maven can't: unpacks the AARs that copy-dependencies put in
# target/aar, makes the MO catalogs from src/main/po, runs aapt for R and the resource APK, and
# writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
rm -rf "$t/aar-x" "$t/res-gen"
mkdir -p "$t/aar-x" "$t/res-gen/raw" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs (androidx.test) belong on the test class path only.
    case "$name" in
        androidx.test.*) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    case "$name" in androidx.test.*) continue ;; esac
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

for po in src/main/po/*.po; do
    msgfmt -o "$t/res-gen/raw/$(basename "$po" .po).mo" "$po"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$t/res-gen" "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -F "$t/botsyncplus.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/botsyncplus.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=org.calvanix.botsyncplus
PROPS

#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks every AAR that copy-dependencies left in target/aars,
# puts its classes into target/classes, links the app's resources with the AARs' through aapt
# (R.java for every package, plus the resource .apk) and writes the file by which Robolectric
# finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"

resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 reads neither aapt2's <id/> nor core's android:lStar (API 31)
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" "${resdirs[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/osm.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/osm.apk
android_custom_package=com.quadetec.osm.android
EOF

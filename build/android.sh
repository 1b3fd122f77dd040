#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by the pom in generate-sources with Debian's
# aapt and aidl: puts the AARs' classes on the class path, links src/main/res with the AARs'
# resources into R and target/app.ap_, generates the AIDL interfaces, and writes the
# test_config.properties that tells Robolectric where the resources, manifest and assets are.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/generated-sources/aidl"

res=() packages=()
for file in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    case "$aar" in */test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
    case "$aar" in */test/*) continue ;; esac
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
    # aapt rejects <id name="x"/> in values; the same id as an item it takes
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/app.ap_" --extra-packages "$extra"

for f in src/main/aidl/com/elvitro/musicplayer/I*.aidl; do
    aidl -Isrc/main/aidl -o"$t/generated-sources/aidl" "$f"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.elvitro.musiclass
EOF

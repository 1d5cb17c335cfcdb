#!/usr/bin/env bash
# Packs the app's resources with Debian's aapt, as Android's build would: the AARs' classes go
# into target/classes, their res beside src/main/res, R for the libraries into generated-sources
# (the app's own R.java is hand-written and kept), and Robolectric is told where the result is.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen"
res=(-S "$root/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    # aapt2's <id name="x"/> is written as aapt's <item type="id" name="x"/>
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*values*' \
        -exec sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/' {} +
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/app.apk"
rm -rf "$target/classes/META-INF" "$gen/com/JaldeVel/JaldeVel/R.java"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.JaldeVel.JaldeVel
PROPS

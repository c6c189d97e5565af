#!/bin/sh
# Puts the support library and Volley AARs on the class path and lets Debian's aapt make R and the
# resource apk that Robolectric loads. Called by Maven (generate-sources) with the target folder
# and the folder for the generated R sources.
set -e
target=$1
gen=$2
mkdir -p "$target/aar" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for f in "$target"/aars/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "$target/aar/$name"
    unzip -qo "$f" -d "$target/aar/$name"
done
for d in "$target"/aar/*; do
    [ -f "$d/classes.jar" ] || continue
    case $(basename "$d") in
        monitor|espresso-idling-resource) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$target/aar/appcompat-v7/res" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat -J "$gen" -F "$target/resources.ap_"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"

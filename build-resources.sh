#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the Support Library aars (their classes onto the
# classpath), runs Debian's aapt to make R for the app and each library and the resource package,
# and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
x=target/aars/x
rm -rf "$x"
mkdir -p "$x" target/classes target/test-classes/com/android/tools target/generated-sources/r
resources=()
packages=()
for aar in target/aars/*.aar; do
    dir=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$(basename "$aar")" in
        com.android.support.*) classes=target/classes ;;
        *) classes=target/test-classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes"
    fi
    [ "$classes" = target/classes ] || continue
    if [ -d "$dir/res" ]; then
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf target/classes/META-INF target/test-classes/META-INF
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/classes/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/classes/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.melrolio.BeethovenClassicalMusicFree
PROPS

#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run from the pom (generate-sources):
# Debian's aapt makes R (for the app and every library with resources) and the resources apk that
# Robolectric loads; Debian's aidl makes IService; the AARs' classes.jar are unpacked into the build.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/generated-sources/r $t/generated-sources/aidl $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res) packages=()
for kind in main test; do
  for archive in $t/android-libs/$kind/*; do
    mkdir -p $t/unpacked/$kind/"$(basename "${archive%.*}")"
    unzip -qo "$archive" -d $t/unpacked/$kind/"$(basename "${archive%.*}")"
  done
done
for lib in $t/unpacked/main/*/; do
  [[ -f $lib/classes.jar ]] && unzip -qo "$lib/classes.jar" -x 'META-INF/*' -d $t/classes
  [[ -d $lib/res ]] && res+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
for lib in $t/unpacked/test/*/; do
  [[ -f $lib/classes.jar ]] && unzip -qo "$lib/classes.jar" -x 'META-INF/*' -d $t/test-classes
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$framework" \
  -J $t/generated-sources/r -F $t/resources.ap_
aidl -Isrc/main/aidl -o$t/generated-sources/aidl $(find src/main/aidl -name '*.aidl')
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPS

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes join target/classes, their res/ and
# Capacitor's join one link of the app's resources with Debian's aapt. aapt writes the R classes of every
# library package to target/generated-sources/r and the resource apk that Robolectric reads.
set -euo pipefail
top=$(cd .. && pwd)
cap=$top/node_modules/@capacitor/android/capacitor/src/main
out=$(pwd)/target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r" "$out/assets"
res=(-S "$top/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes ids only as items.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r "$cap/assets/." "$top/src/main/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$out/assets" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$top/src/main/AndroidManifest.xml" | head -n 1)
PROPS

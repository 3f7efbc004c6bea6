#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go to target/classes,
# their res folders feed aapt, which writes R for the app and each library package and the
# resource package that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$aars" "$target/generated-sources/r" "$target/assets"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/assets"
res_args=(-S src/main/res -S "$capacitor/res")
for aar in "$target"/aar-files/*.aar; do
  dir="$aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/android:lStar/android_lStar/g' \
      -e 's/<attr name="android_lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res_args+=(-S "$dir/res")
  fi
done
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"
packages=com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.core
packages+=:androidx.activity:androidx.fragment:androidx.coordinatorlayout:androidx.savedstate
packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.startup
packages+=:com.google.android.gms.base:com.google.android.gms.common
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

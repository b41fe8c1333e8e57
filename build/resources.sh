#!/bin/sh
# Unpacks the AARs' classes onto the class path, runs Debian's aapt to make R and the
# compiled resources (with the assets of src/main/assets), and tells Robolectric where they are.
set -e
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
for a in target/aars/*.aar; do
  d=target/aarx/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -o -q -d "$d" "$a" classes.jar || continue
  unzip -o -q -d target/classes "$d/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
done
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.facebook.android:com.evernote.androidsdk:com.kbeanie.imagechooser \
  -A src/main/assets -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talnora.android.followme.orshow\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties

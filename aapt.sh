#!/usr/bin/env bash
# Run by Maven (generate-sources): opens the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the class path (target/classes), compiles src/main/res with their resources
# through Debian's aapt, writes R for the library packages and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
libs=()
for aar in "$t"/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] || continue
  # aapt (v1) reads no <id name="..."/> tag; the same entry as <item type="id"> compiles.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  libs+=(-S "$d/res")
done
mkdir -p "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
# The app's R and androidx.fragment's R are in src/main/java: aapt's main R goes to androidx.appcompat.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
  -F "$t/resources.ap_" --custom-package androidx.appcompat \
  --extra-packages androidx.appcompat.resources:androidx.core:androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.customview:androidx.drawerlayout:androidx.loader:androidx.viewpager:androidx.vectordrawable:androidx.vectordrawable.animated
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.pelranex.drugrehab
END

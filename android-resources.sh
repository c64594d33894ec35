#!/usr/bin/env bash
# Run by Maven in generate-sources: installs Capacitor from npm if missing, fetches the libraries it
# needs from Maven Central (a flat list: Maven can't resolve their dependencies), unpacks their classes
# and links manifest, resources and assets with Debian's aapt into the apk that Robolectric reads.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
while read -r group artifact version type; do
  path=${group//.//}/$artifact/$version/$artifact-$version.$type
  lib=$HOME/.m2/repository/$path
  [ -f "$lib" ] || curl -sSfL --create-dirs -o "$lib" "https://repo.maven.apache.org/maven2/$path"
  if [ "$type" = jar ]; then unzip -qo "$lib" -d target/classes; continue; fi
  dir=target/aar/$artifact
  unzip -qo "$lib" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] || continue
  # aapt of API 29 reads neither <id> tags, android:lStar nor folders of API 30 and above.
  rm -rf "$dir"/res/*-v3?
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done <<'LIBRARIES'
androidx.appcompat appcompat 1.7.1 aar
androidx.appcompat appcompat-resources 1.7.1 aar
androidx.core core 1.17.0 aar
androidx.activity activity 1.11.0 aar
androidx.fragment fragment 1.8.9 aar
androidx.coordinatorlayout coordinatorlayout 1.3.0 aar
androidx.drawerlayout drawerlayout 1.0.0 aar
androidx.webkit webkit 1.14.0 aar
androidx.vectordrawable vectordrawable 1.1.0 aar
androidx.lifecycle lifecycle-common 2.6.2 jar
androidx.lifecycle lifecycle-runtime 2.6.2 aar
androidx.lifecycle lifecycle-viewmodel 2.6.2 aar
androidx.lifecycle lifecycle-viewmodel-savedstate 2.6.2 aar
androidx.savedstate savedstate 1.2.1 aar
androidx.arch.core core-common 2.2.0 jar
androidx.arch.core core-runtime 2.2.0 aar
androidx.collection collection-jvm 1.4.2 jar
androidx.annotation annotation-jvm 1.8.1 jar
androidx.test monitor 1.8.0 aar
org.apache.cordova framework 14.0.1 aar
org.jetbrains.kotlin kotlin-stdlib 2.0.21 jar
LIBRARIES
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -J target/r --custom-package com.getcapacitor.android --extra-packages "$packages" -F target/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties

#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies put the AARs in target/aar: unpacks each AAR's
# classes into target/classes, then links the manifest, the app's, Capacitor's and the AARs' res and
# Capacitor's assets with Debian's aapt into target/resources.ap_, and writes the library R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/generated-sources/r $t/lstar
mkdir -p $t/aar-x $t/generated-sources/r $t/classes $t/lstar/res/values
res=(-S src/main/res -S $cap/res)
packages=()
for aar in $t/aar/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/>, only <item type="id" name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# This framework-res lacks android:attr/lStar (API 31), which androidx.core's colour state lists use.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets -I $fw -I $t/lstar/lstar.apk \
  --auto-add-overlay --non-constant-id -F $t/resources.ap_ -m -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  2> >(sed '/beyond type entryCount\|entry count inconsistent/d' >&2) # lStar's id lies past framework-res's attrs: aapt warns at each use

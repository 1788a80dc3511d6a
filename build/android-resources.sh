#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that the build copied to target/aars,
# puts their classes on the class path (target/classes), links every AAR's resources with the app's through
# Debian's aapt into target/resources.ap_ (which Robolectric loads, see test_config.properties) and writes the
# libraries' R classes. It also copies the few react-native-svg and react-native-video sources the app compiles.
# Usage: bash build/android-resources.sh <framework-res.apk>
set -euo pipefail
framework=$1
out=target
stamp=$out/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res "$0" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$out/aar" "$out/generated-sources/r" "$out/generated-sources/node"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/generated-sources/node"

res=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip answers 1 for an empty jar and 11 for one without META-INF: both are fine here.
    [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*' 2>/dev/null || { rc=$?; [ $rc = 1 ] || [ $rc = 11 ]; }; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows ids only as <item type="id">, and the framework it links against (API 29) has no android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.viewpager's R is checked in, with the ids of the shipped app.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
    packages+=("$package")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" -F "$stamp.tmp"
# The app's own R (com.telbevia.R) is checked in; aapt's copy under the application id is not wanted.
rm -rf "$out/generated-sources/r/com/telbevia"
# androidx.core reads android:lStar from ColorStateListItem, which this framework lacks; androidx.core's own
# lStar attribute of the same styleable stands in for it.
sed -i -E 's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' \
  "$out/generated-sources/r/androidx/core/R.java"

node=node_modules
svg=$node/react-native-svg/android/src/main/java/com/horcrux/svg
video=$node/react-native-video/android/src/main/java/com/brentvatne
mkdir -p "$out/generated-sources/node/com/horcrux/svg" "$out/generated-sources/node/com/brentvatne"/{react,exoplayer,common}
cp "$svg"/{PathParser,ViewBox,RNSVGMarkerPosition}.java "$out/generated-sources/node/com/horcrux/svg/"
cp "$video"/react/{RNVPlugin,ReactNativeVideoManager}.kt "$out/generated-sources/node/com/brentvatne/react/"
cp "$video"/exoplayer/{RNVExoplayerPlugin,DRMManagerSpec}.kt "$out/generated-sources/node/com/brentvatne/exoplayer/"
cp -r "$video"/common/api "$video"/common/toolbox "$out/generated-sources/node/com/brentvatne/common/"
mv "$stamp.tmp" "$stamp"

#!/usr/bin/env bash
# Does the Android build steps that Maven lacks: unpacks each AAR that copy-dependencies put in
# target/aars, puts its classes on the class path (target/classes), links the app's and the
# AARs' resources and assets with Debian's aapt into target/resources.ap_ (R classes of the
# libraries into target/gen; the committed R classes stay) and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen $t/assets
mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res=(); pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt v1 takes an id only as an item.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ]; then pkgs+=("$pkg"); fi
done
# The identity page's face engine, from the npm package named in package.json.
[ -d node_modules/@vladmandic/face-api ] || npm ci --no-audit --no-fund --silent
cp -r src/main/assets $t/assets
cp node_modules/@vladmandic/face-api/dist/face-api.js $t/assets/identity/
mkdir -p $t/assets/identity/model
for m in tiny_face_detector face_landmark_68 face_recognition; do
  cp node_modules/@vladmandic/face-api/model/${m}_model* $t/assets/identity/model/
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $t/assets \
  -J $t/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The committed R classes of these two packages are compiled, not aapt's.
rm -f $t/gen/com/talvolor/group/R.java $t/gen/androidx/viewpager/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.talvolor.group
CONF

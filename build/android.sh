#!/bin/bash
# Called by pom.xml (generate-sources) after copy-dependencies put the AARs in target/aar/main
# (main scope) and target/aar/all (every scope). Unpacks each AAR's classes.jar and libs/*.jar onto
# the class path (test-only AARs onto the test class path), links src/main/res and the main AARs'
# res/ with aapt into target/resources.ap_ plus R.java sources, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
x=$t/aar/unpacked
rm -rf "$x"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

unpack() { # unpack AAR CLASSDIR
  local d=$x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

res=() pkgs=()
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  d=$x/$(basename "$a" .aar)
  if [ -d "$d/res" ]; then
    # aapt 10 takes neither <id name=".."/> nor core's API 31 attribute android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$t"/aar/all/*.aar; do
  if [ ! -f "$t/aar/main/$(basename "$a")" ]; then unpack "$a" "$t/test-classes"; fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.zalrelor.yardmagic
EOF

#!/bin/bash
# Called by exec-maven-plugin (generate-sources) from the project basedir, after
# maven-dependency-plugin copied every AAR into target/aar/<scope>/.
#  * classes.jar (+ libs/*.jar) of compile/runtime AARs -> target/classes, of test AARs -> target/test-classes
#  * app res + every AAR's res + assets -> target/resources.apk, compiled by Debian's aapt
#  * R.java for the app package and for every AAR package -> target/generated-sources/aapt
#  * Robolectric's build-system config -> target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
T=$PWD/target X=$PWD/target/aar-unpacked
rm -rf "$X" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
RES=() PKGS=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=($(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -nE 's/.*package="([^"]+)".*/\1/p'))
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/resources.apk"
echo "aapt: $((${#RES[@]} / 2)) AAR res dirs -> $T/resources.apk; R.java for com.soldelia.radioindia ${PKGS[*]}"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.soldelia.radioindia
PROPS

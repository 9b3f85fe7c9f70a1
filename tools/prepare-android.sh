#!/bin/bash
# Called by the Maven build (antrun, generate-sources). Input: target/aars/{main,test}/*.aar
# (copied by maven-dependency-plugin). Output:
#   target/aar-jars/{main,test}/*.jar   classes.jar (+ libs/*.jar) of every AAR
#   target/aar-jars/main/R.jar          R classes for the app + every AAR package with resources
#   target/resources.ap_                binary resources (aapt) for Robolectric
#   target/test-config/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar-x" "$T/aar-jars" "$T/r-src" "$T/r-classes" "$T/merged-assets"
mkdir -p "$T/aar-x" "$T/aar-jars/main" "$T/aar-jars/test" "$T/r-src" "$T/r-classes" "$T/merged-assets" "$T/test-config/com/android/tools"
RES=(); PKGS=()
for scope in main test; do
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$T/aar-x/$n
    # copy-dependencies puts main AARs in the test folder too: take each AAR once
    [ "$scope" = test ] && [ -e "$T/aars/main/$n.aar" ] && continue
    mkdir -p "$d"; (cd "$d" && unzip -qo "$aar")
    [ -f "$d/classes.jar" ] && cp "$d/classes.jar" "$T/aar-jars/$scope/$n.jar"
    if [ -d "$d/libs" ]; then for l in "$d"/libs/*.jar; do [ -e "$l" ] && cp "$l" "$T/aar-jars/$scope/$n-$(basename "$l")"; done; fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt (v1, Debian) predates <id name=".."/> in values and knows framework attrs up to API 29 only
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# test manifest = app manifest + what androidx.compose.ui:ui-test-manifest declares (for createComposeRule())
mkdir -p "$T/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$T/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/test-manifest/AndroidManifest.xml" "${RES[@]}" \
  -A "$T/merged-assets" -I "$FRAMEWORK" \
  -F "$T/resources.ap_" -J "$T/r-src" --extra-packages "$EXTRA"
javac -nowarn -d "$T/r-classes" $(find "$T/r-src" -name '*.java')
jar cf "$T/aar-jars/main/R.jar" -C "$T/r-classes" .
cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=net.pelvivex.securepdfreader
PROPS
echo "prepare-android: $(ls "$T/aar-jars/main" | wc -l) main jars, $(ls "$T/aar-jars/test" | wc -l) test jars, R for ${#PKGS[@]} packages"

#!/usr/bin/env bash
# Compiles the app's and the AARs' resources with Debian's aapt (v1), writes R.java for the app
# and every AAR package, builds the resources apk that Robolectric reads, and puts every AAR's
# classes.jar (and libs/*.jar) on the classpath by extracting it into target/classes.
# Usage: aapt-build.sh <basedir> <target-dir> <app-package>
set -euo pipefail
BASEDIR=$1; TARGET=$2; APP_PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$TARGET/aars                      # *.aar copied here by maven-dependency-plugin
EXPLODED=$TARGET/aars-exploded
GEN=$TARGET/generated-sources/r
OUT=$TARGET/aapt
TESTRES=$TARGET/generated-test-resources/robolectric
CLASSES=$TARGET/classes

[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK (apt-get install android-framework-res)" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found (apt-get install aapt)" >&2; exit 1; }

rm -rf "$GEN" "$OUT" "$EXPLODED"; mkdir -p "$EXPLODED" "$GEN" "$OUT" "$TESTRES/com/android/tools" "$CLASSES"

res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for aar in "$AARS"/*.aar; do
  dir=$EXPLODED/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$CLASSES"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$CLASSES"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AAR values are written for aapt2; rewrite the two constructs aapt v1 rejects
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr name="(android:[^"]+)" format="[^"]*"}{<attr name="$1"}g;
    ' {} +
    # aapt v1 allows no forward references to ids (@id/x before @+id/x)
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"

cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R.java for $APP_PKG + ${#pkgs[@]} library packages; apk $OUT/resources.ap_"

#!/usr/bin/env bash
# Unpacks the project's AAR dependencies, puts their classes on the Maven class path
# (by unzipping classes.jar into target/classes or target/test-classes), compiles the
# app's and the libraries' resources with Debian's aapt into target/android/resources.ap_,
# generates R.java for the app package and every library package, and writes
# Robolectric's com/android/tools/test_config.properties. It also fetches Apache Cordova's
# Android framework (npm package cordova-android): its Java sources go to
# target/generated-sources/cordova, its cordova.js to the assets (www/cordova.js).
#
# Usage: android-resources.sh <basedir> <build-dir> <local-repo> <app-package> [jetify-list] [cordova-version]
#   jetify-list: comma-separated groupId:artifactId of pre-AndroidX AARs whose classes must be
#   rewritten from android.support.* to AndroidX (scripts/Jetify.java).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# build-classpath wrote target/aar/main.list and target/aar/test.list.
set -euo pipefail

BASEDIR=$1
TARGET=$2
LOCAL_REPO=${3%/}
APP_PACKAGE=$4
JETIFY=${5:-}
CORDOVA_VERSION=${6:-9.1.0}
AAPT=${AAPT:-aapt}
SCRIPT_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

AARDIR=$TARGET/aar
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
TESTRES=$TARGET/generated-test-resources/robolectric
CLASSES=$TARGET/classes
TESTCLASSES=$TARGET/test-classes

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v npm >/dev/null || { echo "npm not found: apt-get install npm" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$GEN" "$OUT" "$TESTRES"
mkdir -p "$GEN" "$OUT/assets" "$TESTRES/com/android/tools" "$CLASSES" "$TESTCLASSES"

read_list() { # build-classpath output: one line, ':'-separated
  [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true
}
mapfile -t MAIN_AARS < <(read_list "$AARDIR/main.list")
mapfile -t ALL_AARS  < <(read_list "$AARDIR/test.list")

# unique, readable directory per AAR: groupId_artifactId-version
unpack_dir() {
  local rel=${1#"$LOCAL_REPO"/}
  local ver_dir; ver_dir=$(dirname "$rel")
  local version; version=$(basename "$ver_dir")
  local artifact; artifact=$(basename "$(dirname "$ver_dir")")
  local group; group=$(dirname "$(dirname "$ver_dir")" | tr '/' '.')
  echo "$AARDIR/${group}_${artifact}-${version}"
}

group_artifact() { # groupId:artifactId of an AAR path in the local repository
  local rel=${1#"$LOCAL_REPO"/}
  local ver_dir; ver_dir=$(dirname "$rel")
  echo "$(dirname "$(dirname "$ver_dir")" | tr '/' '.'):$(basename "$(dirname "$ver_dir")")"
}

unpack() { # $1 aar, $2 classes dir, $3 groupId:artifactId
  local d; d=$(unpack_dir "$1")
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  local jar
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    if [[ ",$JETIFY," == *",$3,"* ]]; then
      # pre-AndroidX library: rewrite android.support.* references to AndroidX (no Jetifier in Maven)
      echo "android-resources: jetifying $3 ($(basename "$jar"))"
      java "$SCRIPT_DIR/Jetify.java" "$jar" "$2"
      find "$d/res" -name '*.xml' -exec sed -i \
        -e 's/android\.support\.v7\.widget\.RecyclerView/androidx.recyclerview.widget.RecyclerView/g' {} + 2>/dev/null || true
    else
      unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*' 2>/dev/null
    fi
  done
  return 0
}

declare -A IS_MAIN=()
RES_ARGS=(-S "$APP_RES")
PACKAGES=()
for aar in "${MAIN_AARS[@]}"; do
  IS_MAIN[$aar]=1
  unpack "$aar" "$CLASSES" "$(group_artifact "$aar")"
  d=$(unpack_dir "$aar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then cp -R "$d/assets/." "$OUT/assets/"; fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
  fi
done
# test-only AARs (e.g. androidx.test:monitor pulled by Robolectric): classes only
for aar in "${ALL_AARS[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] || unpack "$aar" "$TESTCLASSES" "$(group_artifact "$aar")"
done
[ -d "$APP_ASSETS" ] && cp -R "$APP_ASSETS/." "$OUT/assets/"

# Apache Cordova's Android framework from the npm registry (not committed)
CORDOVA=$TARGET/cordova
if [ ! -f "$CORDOVA/package/framework/src/org/apache/cordova/CordovaActivity.java" ]; then
  rm -rf "$CORDOVA"; mkdir -p "$CORDOVA"
  (cd "$CORDOVA" && npm pack --silent "cordova-android@$CORDOVA_VERSION" >/dev/null && tar xzf cordova-android-*.tgz)
fi
rm -rf "$TARGET/generated-sources/cordova"; mkdir -p "$TARGET/generated-sources/cordova" "$OUT/assets/www"
cp -R "$CORDOVA/package/framework/src/." "$TARGET/generated-sources/cordova/"
cp "$CORDOVA/package/bin/templates/project/assets/www/cordova.js" "$OUT/assets/www/cordova.js"

# R classes are generated only for library packages whose R is referenced by some library class
# or by the app's sources/tests (all of them would be ~1.5 MB of source each).
REFERENCED=$( { for d in "$AARDIR"/*/; do
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -p "$jar" '*.class' 2>/dev/null | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' || true
      done
    done | sed 's:/R\$.*::; s:/:.:g'
    grep -rhoE '[A-Za-z0-9_.]+\.R\.[a-z]+\.' "$BASEDIR/src" 2>/dev/null | sed -E 's/\.R\.[a-z]+\.$//' || true
  } | sort -u)
KEEP=()
for pkg in "${PACKAGES[@]}"; do
  if [ -n "${ANDROID_R_ALL:-}" ] || grep -qxF "$pkg" <<<"$REFERENCED"; then KEEP+=("$pkg"); fi
done
EXTRA_PACKAGES=$(printf '%s\n' "${KEEP[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  ${EXTRA_PACKAGES:+--extra-packages "$EXTRA_PACKAGES"} \
  -F "$OUT/resources.ap_"

cat > "$TESTRES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$OUT/assets
android_custom_package=$APP_PACKAGE
PROPS
echo "android-resources: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for $APP_PACKAGE:$EXTRA_PACKAGES"

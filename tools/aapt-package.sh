#!/usr/bin/env bash
# Runs Debian's aapt (v1) over the app's res/ + every unpacked AAR's res/,
# producing R.java (app package + one R per library package, same ids) and
# a resource APK (compiled manifest, resources.arsc, res/, assets/) that
# Robolectric loads via com/android/tools/test_config.properties.
#
# usage: aapt-package.sh <basedir> <builddir> <framework-res.apk> <out.ap_>
set -euo pipefail
BASEDIR=$1; BUILD=$2; FRAMEWORK=$3; OUT_APK=$4
AARS="$BUILD/aars"
GEN="$BUILD/generated-sources/aapt"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# explode each copied AAR (target/aar-files/*.aar -> target/aars/<name>/, same for test-aar-files)
explode() {  # <dir with .aar files> <dest root>
  local src=$1 dst=$2 a n
  rm -rf "$dst"; mkdir -p "$dst"
  [ -d "$src" ] || return 0
  for a in "$src"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); mkdir -p "$dst/$n"
    if command -v unzip >/dev/null; then unzip -q -o "$a" -d "$dst/$n"
    else (cd "$dst/$n" && jar xf "$a"); fi
  done
}
explode "$BUILD/aar-files" "$AARS"
explode "$BUILD/test-aar-files" "$BUILD/test-aars"

# Debian's framework-res.apk is API 29: aapt rejects android: attributes newer than that
# ("No resource found that matches the given name: attr 'android:...'"). Support 28 needs none,
# but drop library qualifier dirs for API >= 30 in case a newer AAR brings them.
for d in "$AARS"/*/res/*-v[3-9][0-9] "$AARS"/*/res/*-v[3-9][0-9]-*; do
  [ -d "$d" ] && { echo "dropping $d (API > 29)"; rm -rf "$d"; }
done

args=(package -f -m --auto-add-overlay
      -M "$BASEDIR/src/main/AndroidManifest.xml"
      -I "$FRAMEWORK"
      -J "$GEN"
      -F "$OUT_APK"
      -S "$BASEDIR/src/main/res")
pkgs=()
if [ -d "$AARS" ]; then
  for d in "$AARS"/*/; do
    d=${d%/}
    # library res dir (only if it holds files) -> overlay, lower priority than the app's
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
      args+=(-S "$d/res")
    fi
    # library package -> its own R class, if the library declares any resources
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
fi
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
[ -d "$BUILD/assets" ] && args+=(-A "$BUILD/assets")

rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$OUT_APK")"
echo "aapt ${args[*]}"
aapt "${args[@]}"

#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath
# wrote target/aars-main.txt and target/aars-test.txt (':'-separated .aar paths in ~/.m2).
#  1. explodes every AAR into target/aar/<name>/, copies its classes.jar (+ libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  2. runs Debian's aapt over src/main/res + every AAR's res -> R.java for the app packages and
#     every AAR package (target/generated-sources/r) + target/resources.ap_ (read by Robolectric)
# Usage: build-res.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$T/aar"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes"
declare -A MAIN=()
explode() { # <aar> <classes dest>
  local x="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$x"; unzip -qo "$1" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
IFS=: read -ra AARS < <(cat "$T/aars-main.txt"; echo)
for a in "${AARS[@]}"; do [ -n "$a" ] || continue; MAIN[$a]=1; explode "$a" "$T/classes"; done
IFS=: read -ra AARS < <(cat "$T/aars-test.txt"; echo)
for a in "${AARS[@]}"; do
  if [ -n "$a" ] && [ -z "${MAIN[$a]:-}" ]; then explode "$a" "$T/test-classes"; rm -rf "$T/aar/$(basename "$a" .aar)"; fi
done

# aapt2-only syntax that aapt 1 rejects: <id name="x"/> -> <item type="id" name="x"/>
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec \
  sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# core >= 1.7 lists android:lStar (API 31) in <declare-styleable ColorStateListItem>; the API-29
# framework-res lacks it: drop it there, and alias its R index to the app-level lStar attr below
LSTAR=$(grep -rl '<attr name="android:lStar"' "$T"/aar/*/res/values*/ 2>/dev/null || true)
if [ -n "$LSTAR" ]; then sed -i '\#<attr name="android:lStar"/>#d' $LSTAR; fi

# app res first (highest priority), then each AAR's res; R for both app packages + each AAR package
SARGS=(-S "$BASE/src/main/res"); PKGS=(com.sl.fdq)
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then SARGS+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
done
GEN=$T/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${SARGS[@]}" -A "$BASE/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"
if [ -n "$LSTAR" ]; then
  find "$GEN" -name R.java -exec sed -i -E \
    's/^([[:space:]]*public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*)([0-9]+);/&\n        public static final int ColorStateListItem_android_lStar = \3;/' {} +
fi
echo "aapt: ${#SARGS[@]} -S args (app + $(( ${#SARGS[@]} / 2 - 1 )) AAR res dirs), R.java for ${#PKGS[@]} extra packages"

#!/usr/bin/env bash
# Unpacks the media3 AARs that Maven copied to target/aar/main: their classes go into
# target/classes, their resources are packaged with the app's by Debian's aapt into
# target/resources.ap_ (Robolectric's binary resources), and aapt writes the R classes of the
# library packages. The app's own R.java is the hand-written one, so aapt's copy is dropped.
set -euo pipefail
base=$1 target=$2 framework=$3
work=$target/aar/unpacked res=$target/aar/res generated=$target/generated-sources/aapt
rm -rf "$work" "$res" "$generated"
mkdir -p "$work" "$res" "$generated" "$target/classes"
args=() packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  (cd "$work/$name" && jar xf "$aar")
  [ -f "$work/$name/classes.jar" ] && (cd "$target/classes" && jar xf "$work/$name/classes.jar")
  if [ -d "$work/$name/res" ] && [ -n "$(ls -A "$work/$name/res")" ]; then
    cp -r "$work/$name/res" "$res/$name"
    # Debian's aapt (API 29) reads neither <id name="x"/> nor android:lStar (API 31).
    find "$res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' \
      -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"\/>/d' {} +
    args+=(-S "$res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt refuses android:dataExtractionRules (API 31) against this framework: give it a copy without it.
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${args[@]}" --extra-packages "$extra" \
  -F "$target/resources.ap_" -m -J "$generated"
rm -f "$generated/br/com/zaltania/player/R.java"

#!/usr/bin/env bash
# Build step run by Maven (generate-resources): puts the AAR libraries' classes on the class path,
# packs the app's and the libraries' resources (and assets) with aapt into the resources apk that
# Robolectric loads, and compiles the libraries' R classes from the ids that aapt gave.
set -euo pipefail
T=target; A=$T/aars; X=$T/aar-unpacked; OUT=$T/robolectric
rm -rf "$X" "$T/generated-r"; mkdir -p "$X" "$T/classes" "$T/test-classes" "$OUT/com/android/tools"
res=(); pkgs=()
for aar in "$A"/compile/*.aar "$A"/runtime/*.aar "$A"/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  case "$aar" in "$A"/test/*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$d/res" ]; then
    # aapt1 reads no <id name=".."/>, and Debian's framework (API 29) has no android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=\("[^"]*"\) */>#<item type="id" name=\1/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for p in one.uplay.tv "${pkgs[@]}"; do mkdir -p "$T/generated-r/${p//.//}"; done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$OUT/resources.apk"
# The app's own R.java is in src/main/java; only the libraries' R classes are compiled here.
find "$T/generated-r" -name R.java ! -path '*/one/uplay/tv/*' > "$T/library-r.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/library-r.txt"
cat > "$OUT/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/resources.apk
android_custom_package=one.uplay.tv
PROPS

#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks every AAR that Maven copied to target/aars,
# puts the AARs' classes into target/classes, rewrites the three aapt2 forms that Debian's aapt v1
# rejects, and links the app's res/ with the AARs' res/ into R (final ids) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
  done
  ls -d "$d"/res/values* >/dev/null 2>&1 || continue
  # 1. <id name="x"/> becomes <item type="id" name="x"/>
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  # 2. no format on android: attributes inside declare-styleable
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g; s#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
  # 3. @id/x used before its @+id/x in a layout becomes @+id/x
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -S src/main/res "${res[@]}" "${assets[@]}"

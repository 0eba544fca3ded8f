#!/usr/bin/env bash
# Run by Maven (generate-sources) inside target/: unpacks the AARs that maven-dependency-plugin
# copied to target/aar (their classes into target/classes), then has Debian's aapt build R.java
# for the app and every AAR package with resources, and app.ap_, the resource package that
# Robolectric reads.
set -e
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p classes generated-sources/r
res=()
pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id" name="x"/> where the AARs write <id name="x"/>.
    sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F app.ap_

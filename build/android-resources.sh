#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes into the compile
# output, and runs Debian's aapt over the app's and the libraries' resources: it writes the resource
# APK (target/dorvoza.ap_), an R class for each library package, and the file by which Robolectric
# finds both (target/test-classes/com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$1" && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$t/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 takes neither <id name="x"/> in values nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
  case " ${packages[*]-} " in
    *" $package "*) ;;
    *) packages+=("$package") ;;
  esac
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -F "$t/dorvoza.ap_" -J "$t/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/dorvoza.ap_
android_custom_package=fr.dorvoza.app
PROPS

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes into target/classes (javac's and the tests' class path)
# and into one jar for the Kotlin compiler, their resources beside them, then makes R and the
# resource package with Debian's aapt, and the test config that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r" && mkdir -p "$work/classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$work/classes" && unzip -qo "$dir/classes.jar" -x "META-INF/MANIFEST.MF" 2>/dev/null || true)
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$work/classes" && unzip -qo "$jar" -x "META-INF/MANIFEST.MF" 2>/dev/null || true); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/classes" && cp -r "$work/classes/." "$target/classes/"
rm -f "$target/aar-classes.jar" && (cd "$work/classes" && jar cf "$target/aar-classes.jar" .)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/generated-test-resources/com/android/tools"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calteria.roast
PROPS

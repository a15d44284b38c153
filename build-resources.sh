#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into target/classes, res into target/aar/NAME)
# and runs Debian's aapt once to make R for the app and the libraries, and the .ap_ Robolectric reads.
set -e
target=$1
base=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack() { # aar, classes folder
  unzip -qo "$1" classes.jar -d "${1%.aar}" 2>/dev/null || true
  if [ -f "${1%.aar}/classes.jar" ]; then
    unzip -qo "${1%.aar}/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
  fi
}
res=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  unpack "$aar" "$target/classes"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
for aar in "$target"/test-aar/*.aar; do unpack "$aar" "$target/test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS

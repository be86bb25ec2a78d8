#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes on the class paths, makes R with Debian's aapt from the app's
# and the libraries' resources, and tells Robolectric where the compiled resources are.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # $1 = AAR, $2 = where its classes go
  local d="$t/aar/x/$(basename "$1" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$1" -d "$d"; }
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=(-S src/main/res)
pkgs=()
for a in "$t"/aar/main/*.aar; do
  unpack "$a" "$t/classes"
  d="$t/aar/x/$(basename "$a" .aar)"
  # AndroidX core only lends the number picker classes; its resources clash with the support library's.
  [ -d "$d/res" ] && [[ $a != */androidx.* ]] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for a in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.sybelio.sleeptimerallmedia
EOF

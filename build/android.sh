#!/usr/bin/env bash
# Android steps of the Maven build (called by maven-antrun-plugin):
#   main T AAR...  unpack the AARs, put their classes on the class path (T/classes), link the resources
#                  with Debian's aapt into T/resources.ap_ and write every R under T/generated-sources/r
#   test T AAR...  put the test AARs' classes on the test class path, write Robolectric's
#                  test_config.properties and the backend stand-in's TLS key (every host of stubs/hosts)
set -euo pipefail
mode=$1 target=$2; shift 2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes; [ "$mode" = test ] && classes=$target/test-classes
mkdir -p "$target/aars" "$classes"
for aar in "$@"; do
  [ -f "$aar" ] || continue
  dir=$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
  unzip -qo "$dir/classes.jar" -d "$classes"
done
if [ "$mode" = main ]; then
  res=(); pkgs=com.velritix.ane.AirTWTools
  for dir in "$target"/aars/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs=$pkgs:$p
  done
  gen=$target/generated-sources/r; mkdir -p "$gen"
  assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$pkgs" \
    -F "$target/resources.ap_" 2> "$target/aapt.log" || { cat "$target/aapt.log" >&2; exit 1; }
else
  mkdir -p "$classes/com/android/tools"
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velritix.ane.AirTWShare\n' \
    "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" > "$classes/com/android/tools/test_config.properties"
  if [ ! -f "$target/backend.p12" ] || [ "$base/stubs/hosts" -nt "$target/backend.p12" ]; then
    rm -f "$target/backend.p12"
    san=$(awk '$1 ~ /^127\./{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$base/stubs/hosts")
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend -storetype PKCS12 \
      -keystore "$target/backend.p12" -storepass changeit -keypass changeit -ext "SAN=dns:localhost${san:+,$san}" >/dev/null 2>&1
  fi
fi

#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the support library's .aar classes,
# makes R and the resource package with Debian's aapt, and compiles the zxcvbn JNI glue.
set -euo pipefail
out=$1
jdk=$2
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/res" "$out/native"
for aar in "$out"/aar/*.aar; do
  tmp=$(mktemp)
  if unzip -p "$aar" classes.jar > "$tmp" 2>/dev/null && [ -s "$tmp" ]; then
    unzip -qo "$tmp" -d "$out/classes" -x 'META-INF/*'
  fi
  rm -f "$tmp"
done
unzip -p "$out"/test-aar/monitor-*.aar classes.jar > "$out/test-aar/monitor-classes.jar"
aapt package -f -m -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$out/res/resources.ap_"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" src/main/c/zxcvbn_jni.c \
  -o "$out/native/libzxcvbn-lib.so" -lzxcvbn

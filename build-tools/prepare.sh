#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR libraries onto the class path,
# makes R (final ids) and the resource apk with aapt, and builds the native stand-in library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$T/aar/$name" ] || [ "$aar" -nt "$T/aar/$name" ]; then
    rm -rf "$T/aar/$name"; mkdir -p "$T/aar/$name"
    (cd "$T/aar/$name" && jar xf "../$name.aar")
  fi
  if [ -f "$T/aar/$name/classes.jar" ]; then
    (cd $T/classes && jar xf "../aar/$name/classes.jar")
  fi
done
rm -rf $T/classes/META-INF/*.kotlin_module 2>/dev/null || true
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar/appcompat-v7/res \
  -A src/main/assets \
  --custom-package com.welvara.multimediaplatform --extra-packages android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
if [ -d stubs/native ]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
  for c in stubs/native/*.c; do
    n=$(basename "$c" .c)
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$n.so" "$c"
  done
fi

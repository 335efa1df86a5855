#!/usr/bin/env bash
# Android part of the build: unpacks the classes of the AARs (Maven puts none on a class path).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-jars
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/aar-jars/$name.jar" ] && continue
  unzip -p "$aar" classes.jar > "$T/aar-jars/$name.jar"
  (cd $T/classes && unzip -qo "../aar-jars/$name.jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
  for lib in $(unzip -Z1 "$aar" 'libs/*.jar' 2>/dev/null); do
    unzip -p "$aar" "$lib" > "$T/aar-jars/$name-$(basename "$lib")"
    (cd $T/classes && unzip -qo "../aar-jars/$name-$(basename "$lib")" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
  done
done

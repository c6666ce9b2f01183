#!/usr/bin/env bash
# Unpacks each AAR in AARS_DIR into a folder of its own and its classes.jar into CLASSES_DIR, then
# makes R for the app and for each AAR that has resources, and the resource apk that Robolectric
# loads (target/resources.ap_). Usage: build/aapt.sh AARS_DIR R_SOURCES_DIR CLASSES_DIR
set -euo pipefail
aars=$1; out=$2; classes=$3
mkdir -p "$out" "$classes"
args=(); pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
  fi
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.cardview keeps the R.java that src/main/java gives it.
  [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
  --extra-packages "$extra"

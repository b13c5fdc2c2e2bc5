#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs were copied into target/aars:
# AAR classes into target/classes; aapt makes R.java for every package and the resources apk.
set -euo pipefail
base=${1:?basedir}; target=${2:?build directory}
fwres=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fwres" ] || {
  echo "need Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=() pkgs=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$fwres" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"

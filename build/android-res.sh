#!/usr/bin/env bash
# Unpacks each AAR's classes (with their META-INF/services) into target/classes and links all res/ folders (the AARs' and the app's) with aapt2,
# writing R for the app and every library package. AARs already unpacked by an earlier run are reused.
set -euo pipefail
t=target; rm -rf $t/generated-sources/r; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/flat
libs=(); pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-x/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" 'META-INF/services/*' -d $t/classes 2>/dev/null || true
    if [ "$n" != "androidx.media.media-1.2.1" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o $t/flat/$n.zip; fi
    touch "$d/.done"
  fi
  [ -f $t/flat/$n.zip ] && libs+=(-R $t/flat/$n.zip)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
pkgs+=(com.mobile.bizo.videolibrary com.mobile.bizo.common com.mobile.bizo.ads com.mobile.bizo.billing com.mobile.bizo.rating com.mobile.bizo.social com.mobile.bizo.notifications com.mobile.bizo.moreapps com.mobile.bizo.videolibrary.epidemicsound)
aapt2 compile --dir src/main/res -o $t/flat/app.zip
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link --auto-add-overlay --no-version-vectors --manifest src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${libs[@]}" $t/flat/app.zip --java $t/generated-sources/r --extra-packages "$extra" -A src/main/assets -o $t/resources.ap_

#!/usr/bin/env bash
set -euo pipefail
t=target; rm -rf $t/aar-x $t/generated-sources/r $t/flat; mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/flat
libs=(); pkgs=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar-x/$n; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  if [ "$n" != "androidx.media.media-1.2.1" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o $t/flat/$n.zip; libs+=(-R $t/flat/$n.zip); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
pkgs+=(com.mobile.bizo.videolibrary com.mobile.bizo.common com.mobile.bizo.ads com.mobile.bizo.billing com.mobile.bizo.rating com.mobile.bizo.social com.mobile.bizo.notifications com.mobile.bizo.moreapps com.mobile.bizo.videolibrary.epidemicsound)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link --auto-add-overlay --no-version-vectors --manifest src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${libs[@]}" $t/flat/app.zip --java $t/generated-sources/r --extra-packages "$extra" -o $t/resources.ap_

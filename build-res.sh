#!/usr/bin/env bash
# Unpacks the AARs; aapt builds target/resources.ap_ with R.java's ids and the androidx R classes.
set -eu
t=$PWD/target gen=$PWD/target/generated-sources/r
rm -rf "$gen" "$t/pub" && mkdir -p "$gen" "$t/pub/values" "$t/classes" "$t/test-classes/com/android/tools"
args=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] && { sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml 2>/dev/null || true; args+=(-S "$d/res"); }
done
{ echo '<resources>'
  awk '/static final class/ { t = $5 }
       /public static int/ { n = $4; v = $6; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n)
         if (t == "id") print "<item type=\"id\" name=\"" n "\"/>"
         print "<public type=\"" t "\" name=\"" n "\" id=\"" v "\"/>" }' src/main/java/com/garvavo/gpskeepalive/R.java
  echo '</resources>'; } > "$t/pub/values/public.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$t/pub" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$t/resources.ap_"
rm "$gen/com/garvavo/gpskeepalive/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.garvavo.gpskeepalive\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"

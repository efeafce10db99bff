#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) from the project folder:
# unpacks the AARs that maven-dependency-plugin copied to target/aar, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt (library R classes into
# target/generated-sources/r), and writes Robolectric's test_config.properties.
# $1: Capacitor's src/main folder in node_modules.
set -euo pipefail
cap=$1
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rdir=$t/generated-sources/r
mkdir -p "$t/aapt" "$t/classes" "$t/test-classes/com/android/tools" "$rdir" "$t/assets"

res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  # Test-only AARs (androidx.test) go to the test class path.
  case $(basename "$d") in monitor-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs=$pkgs:$pkg
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/assets/"
  if [ -d "$d/res" ]; then
    # aapt v1 (API 29) knows neither <id name=".."/> nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's/[[:space:]]android:lStar="[^"]*"//g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done

cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"

# The API 29 framework that aapt links against has no foregroundServiceType systemExempted (API 34).
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" -F "$t/resources.ap_" -J "$rdir" --extra-packages "$pkgs"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm -f "$rdir/app/calrino/android/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=app.calrino.android
PROPS

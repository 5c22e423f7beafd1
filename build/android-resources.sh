#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources into aapt) and runs aapt:
# R.java for the app and for each library package, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res -S $t/generated-res)
# the holiday and country names come from the jollyday jar's description files (raw/*_xx.properties)
jar=$(find ~/.m2/repository/de/jollyday/jollyday -name 'jollyday-*.jar' | head -1)
mkdir -p $t/generated-res/raw
for l in en de fr pt nl ru; do
  for k in country:countries holiday:holidays; do
    f=descriptions/${k%%:*}_descriptions_$l.properties
    unzip -l "$jar" "$f" >/dev/null 2>&1 || f=descriptions/${k%%:*}_descriptions.properties
    unzip -p "$jar" "$f" > $t/generated-res/raw/${k##*:}_$l.properties
  done
done
pkgs=com.selnevik.egoTimer
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && unzip -qo "../$(basename "$a")" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd $t/classes && unzip -qo "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # aapt reads <item type="id"> where newer libraries write <id>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
# ViewPagerIndicator is served only as an apklib (a zip of sources and res): its TitlePageIndicator (with the
# PageIndicator interface) is compiled with the generated sources, beside the R of its package, its android.support.v4
# imports mapped to AndroidX as Jetifier maps them, and its res goes to aapt with the other libraries
for a in $t/aar/*.apklib; do
  d=$t/aar/$(basename "$a" .apklib)
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && unzip -qo "../$(basename "$a")" 'src/*' 'res/*' AndroidManifest.xml)
  for f in PageIndicator TitlePageIndicator; do
    src=$(find "$d/src" -name "$f.java" | head -1)
    [ -n "$src" ] || continue
    out=$t/generated-sources/r/${src#$d/src/}
    mkdir -p "$(dirname "$out")"
    sed -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/' \
        -e 's/android\.support\.v4\.view\./androidx.core.view./' "$src" > "$out"
  done
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.selnevik.egoTimerLight
EOP

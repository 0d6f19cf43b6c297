#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): installs Capacitor from npm, unpacks the AARs that
# dependency:copy-dependencies left in target/aar, and compiles every resource with Debian's aapt.
set -e
cd "$(dirname "$0")"
npm install --no-audit --no-fund --legacy-peer-deps --silent
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-unpacked $t/assets
mkdir -p $t/aar-unpacked $t/classes $t/generated-sources/r $t/assets
cp -r src/main/assets/. $cap/assets/. $t/assets/
res="-S $cap/res" packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename $aar .aar)
  unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # aapt rejects aapt2's <id name="x"/> shorthand.
    find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages $packages \
  -J $t/generated-sources/r -A $t/assets -F $t/app.apk

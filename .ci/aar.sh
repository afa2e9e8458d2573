#!/bin/sh
# Unpacks the AARs into target/classes and links all resources with Debian's aapt into R classes.
set -e
cd target/aar
S=""; P=""
for a in *.aar; do
  n=${a%.aar}; rm -rf "$n"; unzip -qo "$a" -d "$n"
  for j in "$n"/classes.jar "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d ../classes; done
  if [ -d "$n/res" ]; then
    find "$n/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
    S="$S -S target/aar/$n/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)"
done
cd ../..
mkdir -p target/gen target/classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -J target/gen -F target/app.ap_
javac -nowarn -d target/classes $(find target/gen -name '*.java')

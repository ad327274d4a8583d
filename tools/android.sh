#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the pom copied into target/aar, puts their
# classes on the class path, builds the app's resource table and the libraries' R classes with Debian's aapt,
# and puts those R classes into target/src, where the pom then copies the app's own sources.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/src $t/aapt $t/aar/x
mkdir -p $t/src $t/aapt $t/classes $t/test-classes
args=(); pkgs=()
for a in $t/aar/main/*.aar $t/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  out=$t/classes; [[ $a == $t/aar/test/* ]] && out=$t/test-classes
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out -x META-INF/MANIFEST.MF module-info.class
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    args+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $fw -S src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/aapt -F $t/resources.ap_
# The hand-written R.java is the app's R; aapt's own one for the app package is left aside.
rm $t/aapt/com/miterix/citizen/R.java
cp -r $t/aapt/. $t/src/

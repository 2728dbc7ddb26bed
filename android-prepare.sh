#!/bin/bash
# Maven puts no AAR on a class path: this unpacks each AAR that the build resolved (lists written by
# maven-dependency-plugin), puts its classes into target/classes (test-only ones into
# target/test-classes), then runs aapt over src/main/res and the AARs' resources. aapt writes R.java
# for the app, for eu.taldenex.androidfragments and for each AAR package, and target/resources.ap_
# that Robolectric reads.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
runtime=" $(tr ':' ' ' < $T/aar-runtime.txt) "
res=()
pkgs=eu.taldenex.androidfragments
n=0
for aar in $(tr ':' ' ' < $T/aar-test.txt); do
  n=$((n + 1))
  d=$T/aar/$n-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  dest=$T/test-classes
  case "$runtime" in *" $aar "*) dest=$T/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
  if [ "$dest" = $T/classes ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"); fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs"

#!/bin/sh
# Opens the Android libraries (AARs) copied to target/aars: their classes go into target/classes,
# and Debian's aapt links the app's res/ with theirs into target/resources.ap_ and their R classes.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r
if [ ! -f $T/aar/.done ]; then
  for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "../../aars/$(basename "$f")" classes.jar R.txt AndroidManifest.xml res)
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d $T/classes; fi
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] || continue
      sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##g' "$v"
    done
  done
  touch $T/aar/.done
fi
packages=""; res=""
for d in $T/aar/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && packages="$packages:$p"
  [ -d "$d/res" ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $FRAMEWORK -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "${packages#:}"
# The app's own R is the hand-written src/main/java/com/cyrotor/dashboard/R.java (ids pinned in public.xml).
rm -f $T/generated-sources/r/com/cyrotor/dashboard/R.java

#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar onto the class path and makes R with Debian's aapt.
set -e
cd target
rm -rf gen aar-x
mkdir -p gen aar-x classes
RES=""
PKGS=""
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qqo "$j" -d classes -x 'META-INF/*'
    done
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $RES \
    --extra-packages "${PKGS#:}" -J gen -F res.apk

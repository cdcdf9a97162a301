#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path, compiles the resources with aapt and builds the
# native stand-in library (stubs/native) for this machine.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/aar
S="-S src/main/res"; A=""
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && A="$A -A $d/assets"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.tencent.bugly.beta:com.belrirex.grantandroidpermission
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.rallevel.zuanke8
P
# the native stand-in (stubs/native/tongji.c) for LoadSoFile, found through java.library.path
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native
gcc -shared -fPIC -I"$J/include" -I"$J/include/linux" -o $T/native/libtongji.so stubs/native/tongji.c

#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# and has Debian's aapt make R and the resource package (target/resources.ap_) in one call.
# Argument: the framework-res.apk to link against.
set -eu
t=target
res=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for f in $t/aar/$scope/*.aar; do
    d=$t/aar/$scope/$(basename "$f" .aar)
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    if [ $scope = main ] && [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f --auto-add-overlay -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$1" --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core \
  -J $t/generated-sources/r -F $t/resources.ap_
# Robolectric reads the app's resources from here.
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

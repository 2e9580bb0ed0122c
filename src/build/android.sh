#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: unpack the support library's aars, make R.java
# and the resource package (.ap_) that Robolectric loads with Debian's aapt, and build native-lib
# for this machine. Called by the pom with the target folder and java.home.
set -euo pipefail
target=$1 java_home=$2
res=() packages=()
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/native"
for scope in main test; do
    classes=$target/classes
    [ $scope = test ] && classes=$target/aar-test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        unzip -q -o "$dir/classes.jar" -d "$classes"
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/fishingway.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/fishingway.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvoria.fishingway
PROPS
g++ -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    src/main/cpp/native-lib.cpp -o "$target/native/libnative-lib.so"

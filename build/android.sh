#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin from pom.xml:
#   unpack     unzip the AARs copied to target/aar; their classes go to target/classes
#              (test-*.aar to target/test-classes)
#   resources  aapt: R classes for the app and every AAR, and target/resources.ap_ for Robolectric
#   native     g++: target/native/librealkendangfree.so from src/main/cpp and the Oboe stand-in
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar

case "$1" in
unpack)
    for aar in "$aars"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        classes=$target/classes
        [[ $(basename "$aar") == test-* ]] && classes=$target/test-classes
        mkdir -p "$classes"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        # aapt 1 does not know the <id name="x"/> shorthand
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        fi
    done
    ;;
resources)
    args=() packages=()
    for dir in "$aars"/*/; do
        [[ $(basename "$dir") == test-* ]] && continue
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
    mkdir -p $target/generated-sources/r
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
        "${args[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $target/generated-sources/r -F $target/resources.ap_
    ;;
native)
    java_home=$2
    mkdir -p $target/native
    g++ -std=c++17 -O2 -Wall -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" -Istubs/cpp \
        src/main/cpp/*.cpp stubs/cpp/*.cpp -o $target/native/librealkendangfree.so -pthread
    ;;
esac

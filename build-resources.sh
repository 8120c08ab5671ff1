#!/usr/bin/env bash
# The resource step of the build, which pom.xml runs once the aars are copied into target/aar:
# unpacks each aar and puts its classes into target/classes, then runs Debian's aapt over the
# manifest, src/main/res, src/main/assets and every aar's res, making R for the app and for each
# library package, and target/resources.apk, which Robolectric's binary resource mode reads.
set -e
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    # The served GPUImageView is left out: stubs/ holds the one the app uses.
    skip=()
    [[ $aar == */gpuimage-* ]] && skip=(-x 'jp/co/cyberagent/android/gpuimage/GPUImageView*')
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes "${skip[@]}"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

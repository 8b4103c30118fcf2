#!/usr/bin/env bash
# Links the app's and the libraries' resources with Debian's aapt into the resources apk that
# Robolectric loads, writes the libraries' R classes, and unpacks the AARs' classes for the
# compilers and the tests (Maven puts no AAR on a class path).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/aar-classes $T/test-aar-classes $T/generated-sources/r
mkdir -p $T/aar $T/aar-classes $T/test-aar-classes $T/classes $T/generated-sources/r
packages=()
res=()
for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/aar-classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 reads no <id name="x"/> shorthand
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ "$p" != androidx.fragment ] && packages+=("$p")
    fi
done
cp -r $T/aar-classes/. $T/classes/
for a in $T/test-aars/*.aar; do
    unzip -q -o "$a" classes.jar -d $T/aar/test
    unzip -q -o $T/aar/test/classes.jar -d $T/test-aar-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.apk
# the committed R classes keep their numbers
rm -f $T/generated-sources/r/com/elderex/browser/R.java $T/generated-sources/r/androidx/fragment/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elderex.browser
PROPS

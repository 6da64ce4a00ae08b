#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project's root, with the framework-res.apk to build
# against. Unpacks the AARs that copy-dependencies left in target/aar, puts their classes in
# target/classes, makes R and the resource APK with aapt, tells Robolectric where they are, and
# makes the photo share host stand-in's certificate and the trust store that the tests use.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes"; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$1" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.dallevel.secondscreen
PROPS
if [ ! -f "$t/share-host-trust.jks" ]; then
    keytool -genkeypair -keystore "$t/share-host.jks" -storepass changeit -alias share-host \
        -keyalg RSA -dname CN=photos.share-host.example -ext SAN=dns:photos.share-host.example -validity 3650
    keytool -exportcert -keystore "$t/share-host.jks" -storepass changeit -alias share-host -file "$t/share-host.crt"
    keytool -importcert -noprompt -keystore "$t/share-host-trust.jks" -storepass changeit -alias share-host -file "$t/share-host.crt"
fi

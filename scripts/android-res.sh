#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here (called by pom.xml with every AAR):
# unpacks each AAR, puts its classes in target/classes, runs Debian's aapt for the R classes of the
# app and of its libraries and for the resource apk, and writes Robolectric's test_config.properties.
# It also makes the stand-in's certificate for updates.example, its trust store and the hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf $t/aar "$gen"
mkdir -p $t/aar "$gen" $t/classes $t/test-classes/com/android/tools $t/standin
res=(-S src/main/res)
pkgs=()
for f in "$@"; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

s=$t/standin
if [ ! -f $s/trust.p12 ]; then
    keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -dname CN=updates.example -ext SAN=dns:updates.example \
        -validity 3650 -storetype PKCS12 -keystore $s/server.p12 -storepass standin -keypass standin
    keytool -exportcert -alias updates -keystore $s/server.p12 -storepass standin -file $s/server.cer
    keytool -importcert -noprompt -alias updates -file $s/server.cer -storetype PKCS12 -keystore $s/trust.p12 -storepass standin
fi
printf '127.0.0.1 updates.example\n127.0.0.1 localhost\n' > $s/hosts

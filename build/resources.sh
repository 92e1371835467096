#!/usr/bin/env bash
# Unzips the aar dependencies (their classes go beside the app's), makes R and the resource apk
# with Debian's aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.quavalio.powerapp.dnddl214
EOP

# the shop server stand-in's certificate, for every host its hosts file names
s=$t/shop-server
if [ ! -f $s/truststore.p12 ] || [ stubs/server/hosts -nt $s/truststore.p12 ]; then
  rm -rf $s && mkdir -p $s
  san=$(awk '$2 ~ /\.example$/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' stubs/server/hosts)
  keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
    -ext "SAN=$san" -keystore $s/keystore.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias shop -keystore $s/keystore.p12 -storepass changeit -file $s/shop.cer
  keytool -importcert -noprompt -alias shop -file $s/shop.cer -keystore $s/truststore.p12 \
    -storetype PKCS12 -storepass changeit
fi

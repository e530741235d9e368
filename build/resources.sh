#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the libraries' resources with aapt2:
# R classes for the app and every library, and target/resources.ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-x $T/res $T/generated-sources/r

unpack() { # $1 folder of AARs, $2 where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local name dir
    name=$(basename "$aar" .aar); dir=$T/aar-x/$(basename "$1")/$name
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
    done
    touch "$dir/.done"
  done
}
unpack $T/aar $T/classes
unpack $T/aar-test $T/test-classes

# Debian's framework-res is API 29: androidx.core names android:lStar (API 31), which that line drops.
libs=() packages=()
for dir in $T/aar-x/aar/*/; do
  name=$(basename "$dir")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  if [ ! -f $T/res/$name.zip ]; then
    sed -i '/android:lStar/d' "$dir"/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
  fi
  libs+=(-R $T/res/$name.zip)
done
rm -f $T/res/app.zip
aapt2 compile --dir src/main/res -o $T/res/app.zip
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R $T/res/app.zip \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $T/resources.ap_
find $T/generated-sources/r -name '*.java' > $T/r-sources.txt
javac -nowarn -d $T/classes @$T/r-sources.txt

mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/test-classes/com/android/tools/test_config.properties

# The portal replacement (stubs/portal): its TLS key, the trust store that the start and the tests use,
# and the newer release of the app that it serves.
P=$T/portal; mkdir -p $P
if [ ! -f $P/trust.p12 ]; then
  rm -f $P/server.p12
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=ip:127.0.0.1,dns:localhost -keystore $P/server.p12 -storetype PKCS12 -storepass portal -keypass portal
  keytool -exportcert -alias portal -keystore $P/server.p12 -storepass portal -rfc -file $P/server.pem
  keytool -importcert -noprompt -alias portal -file $P/server.pem -keystore $P/trust.p12 -storetype PKCS12 -storepass portal
fi
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R $T/res/app.zip \
  --version-code 2 --version-name 2.0 --replace-version -o $P/release.apk

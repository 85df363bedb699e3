#!/usr/bin/env bash
# Android build step (exec-maven-plugin, generate-sources): $1 = project folder, $2 = target folder.
# Unpacks the AARs' classes (target/aar/main -> classes, test-only -> test-classes), writes the R classes
# and the resource APK in one aapt run, compiles the AIDL, writes Robolectric's test_config.properties,
# and for the tests: a signed sample APK, the GitHub stand-in's certificate, its trust store and hosts file.
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(mkdir -p "$2" && cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
A=$OUT/android; GEN_R=$OUT/generated-sources/r; GEN_AIDL=$OUT/generated-sources/aidl
rm -rf "$A/aar" "$GEN_R" "$GEN_AIDL"
mkdir -p "$A/aar" "$GEN_R" "$GEN_AIDL" "$OUT/classes" "$OUT/test-classes/com/android/tools"

res=(); pkgs=()
for aar in "$OUT"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -e "$OUT/aar/main/$name.aar" ]; then scope=main dest=$OUT/classes; else scope=test dest=$OUT/test-classes; fi
  d=$A/aar/$scope/$name; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # a library has an R class when its R.txt is not empty; Debian's aapt is aapt1 and its framework is API 29
  if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$d/res")
    fi
  fi
done
cp "$BASE/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$A/AndroidManifest.xml" "${res[@]}" -I "$FW" -m -J "$GEN_R" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" -F "$A/resources.ap_"
find "$BASE/src/main/aidl" -name '*.aidl' -print0 | xargs -0 -r aidl --lang=java -I"$BASE/src/main/aidl" -o "$GEN_AIDL"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$A/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=com.melmetia.akpatcher
P

S=$BASE/src/test/sample-apk
aapt package -f -M "$S/AndroidManifest.xml" -I "$FW" -F "$A/sample-unsigned.apk"
zipalign -f -p 4 "$A/sample-unsigned.apk" "$A/sample-aligned.apk"
key() { [ -f "$A/$1.p12" ] || keytool -genkeypair -keystore "$A/$1.p12" -storetype PKCS12 -storepass android \
  -alias "$1" -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=$2" "${@:3}" >/dev/null 2>&1; }
key sample Sample
apksigner sign --ks "$A/sample.p12" --ks-pass pass:android --ks-key-alias sample --v4-signing-enabled false \
  --out "$A/sample-signed.apk" "$A/sample-aligned.apk"
if [ ! -f "$A/trust.p12" ]; then
  key stub api.github.com -ext SAN=dns:api.github.com,dns:github.com
  keytool -exportcert -keystore "$A/stub.p12" -storepass android -alias stub -file "$A/stub.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$A/trust.p12" -storetype PKCS12 -storepass android -alias stub -file "$A/stub.crt" >/dev/null 2>&1
fi
echo "127.0.0.1 api.github.com github.com" > "$A/hosts"

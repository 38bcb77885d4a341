#!/usr/bin/env bash
# Android resources without Gradle/SDK (run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aars/):
#  1. aapt (v1, Debian) compiles src/main/res + every AAR's res/ into target/aapt/resources.ap_ (+ R.txt) and
#     writes the libraries' R.java (the app's own R.java is hand-kept: the generated one is dropped);
#  2. the AARs' classes.jar (+ libs/*.jar) are unpacked into target/classes (compile + test classpath);
#  3. Robolectric is told where the apk and manifest are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "missing $t: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y android-framework-res" >&2; exit 1; }
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
res=(-S src/main/res) assets=() pkgs=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
mkdir -p "$B/classes" "$B/aapt" "$B/generated-sources/aapt" "$B/test-classes/com/android/tools"
for aar in "$B"/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  if [ -d "$d/res" ]; then  # aapt v1 knows no <id name=..>, nor a format on a framework attr (aapt2 does)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g;
      s/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g; s/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"; done
done
# R.java only for the library packages whose R the libraries' bytecode uses (aapt v1 takes ~0.2 s per package)
used=$(grep -rhoaE '([a-z][a-z0-9_]*/)+R\$[a-z]+' "$B/classes" | sed -E 's|/R\$[a-z]+$||; s|/|.|g' | sort -u)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | comm -12 - <(echo "$used") | paste -sd:)
# aapt v1 knows the API 29 attributes only: newer ones go from its copy of the manifest (Robolectric reads the full one)
mkdir -p "$B/aapt/manifest"
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > "$B/aapt/manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$B/aapt/manifest/AndroidManifest.xml" -I "$FW" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -F "$B/aapt/resources.ap_" -J "$B/generated-sources/aapt" --output-text-symbols "$B/aapt"
rm -f "$B/generated-sources/aapt/${app_pkg//.//}/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$B/aapt/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$B/test-classes/com/android/tools/test_config.properties"

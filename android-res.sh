#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) right after
# dependency:copy-dependencies has copied every AAR dependency into target/aar/.
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) are unzipped into target/classes,
#     which Maven always puts on the compile and test class paths
#  2. links app + AAR resources with Debian's aapt (aapt1) against the API 29 framework:
#     target/resources.ap_ (read by Robolectric) and R.java for the app and for every
#     AAR package, all with the same ids (target/generated-sources/r)
set -eu
cd "$(dirname "$0")"
T=target

# aapt1 does not accept some aapt2-era syntax found in AARs
fix() {
  # <id name=x/> -> <item type="id" name=x/>; no format= on re-declared android: attrs
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
    -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
  # forward @id/ references inside one layout file -> @+id/
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

rm -rf $T/generated-sources/r $T/app-res
mkdir -p $T/generated-sources/r $T/classes
cp -r src/main/res $T/app-res
fix $T/app-res
res="-S $T/app-res"
pkgs=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    fix "$d/res"
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_

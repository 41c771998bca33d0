#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project folder, after
# maven-dependency-plugin copied the AARs to target/aar (compile/runtime) and target/aar-test (test).
# Makes: target/generated-sources/r/**/R.java  (app package + every AAR's package),
#        target/resources.ap_                  (app + AAR resources, read by Robolectric through
#                                               src/test/resources/com/android/tools/test_config.properties),
#        and unzips each AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes.
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do
  command -v "$tool" >/dev/null 2>&1 || { echo "aapt.sh: '$tool' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "aapt.sh: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

T=target
rm -rf "$T/generated-sources/r" "$T/aar-x"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-x"

RES="-S src/main/res"   # first -S wins on a clash, so the app's own res/ goes first
[ -d stubs/res ] && RES="$RES -S stubs/res"
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
PKGS=""
for kind in aar aar-test; do
  [ "$kind" = aar ] && dest="$T/classes" || dest="$T/test-classes"
  for a in "$T/$kind"/*.aar; do
    [ -f "$a" ] || continue
    x="$T/aar-x/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    [ "$kind" = aar ] || continue
    if [ -d "$x/assets" ] && [ -n "$(ls -A "$x/assets")" ]; then ASSETS="$ASSETS -A $x/assets"; fi
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      RES="$RES -S $x/res"
    elif [ ! -s "$x/R.txt" ]; then
      continue   # no resources, so no R class for this library
    fi
    PKGS="$PKGS $(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
  done
done
PKGS=$(printf '%s\n' $PKGS | sort -u | paste -sd: -)

# shellcheck disable=SC2086
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I "$FW" \
  -m -J "$T/generated-sources/r" ${PKGS:+--extra-packages "$PKGS"} \
  -F "$T/resources.ap_"

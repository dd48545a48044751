#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class paths, makes the
# resource package that Robolectric loads and the libraries' R classes with Debian's aapt, checks
# that aapt gives the app's resources the ids of R.java.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# AAR classes: compile-scope ones into target/classes, test-only ones into target/test-classes.
unpack() { # aar dir, class dir
  local aar=$1 out=$2 x=$T/aar-x/$(basename "$1" .aar)
  [ -f "$x.done" ] && return
  mkdir -p "$x" "$out"
  unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x META-INF/MANIFEST.MF || [ $? -eq 11 ]; }  # 11: nothing but the manifest
  done
  # aapt 1 reads no <id name=".."/>
  find "$x/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} + 2>/dev/null || true
  touch "$x.done"
}
for a in $T/aar/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar-test/*.aar; do [ -f "$T/aar/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# android:lStar (API 31) is unknown to the framework package of aapt: a tiny package declares it.
L=$T/lstar
if [ ! -f $L.apk ]; then
  mkdir -p $L/res/values
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $L/res/values/values.xml
  aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -I $FW -F $L.apk
fi

# One aapt run: the resource package (with assets) and R.java for the app and every library.
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do
  x=$T/aar-x/$(basename "$a" .aar)
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && S+=(-S "$x/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
G=$T/generated-r
rm -rf $G; mkdir -p $G
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -I $L.apk "${S[@]}" \
  -A src/main/assets --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" -J $G -F $T/tingdao.ap_ 2> >(grep -v "ResourceType W" >&2)

# The app's R is R.java in the sources: aapt must have given each of its resources the same id.
APP=app/elvarix/tingdao/R.java
ids() { awk '/class [a-z]+ *\{/{match($0,/class [a-z]+/); c=substr($0,RSTART+6,RLENGTH-6)} /int [A-Za-z_0-9]+ *= *0x/{match($0,/int [A-Za-z_0-9]+ *= *0x[0-9a-fA-F]+/); s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); print c"."s}' "$1"; }
missing=$(comm -23 <(ids src/main/java/$APP | sort) <(ids $G/$APP | sort))
if [ -n "$missing" ]; then echo "aapt's ids differ from R.java's:"; echo "$missing"; exit 1; fi
rm $G/$APP


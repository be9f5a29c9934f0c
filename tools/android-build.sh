#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks each AAR, puts its classes on the class path (target/classes),
# and runs Debian's aapt to make R for the app and every library package with resources, and the resource APK
# that Robolectric loads (target/resources.ap_).
set -e
base=$PWD; classes=$base/target/classes; mkdir -p "$classes"
for f in target/aar-files/*.aar; do
  d=$base/target/aars/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d"; (cd "$d" && jar xf "$base/$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "$j"); done
  # aapt 1 reads no <id name=".."/>, no format on a framework attribute, no attribute named twice in one
  # declare-styleable, and no @id/ used before its @+id/
  for v in "$d"/res/layout*/*.xml; do [ -f "$v" ] && perl -pi -e 's#"\@id/#"\@+id/#g' "$v"; done
  for v in "$d"/res/values*/*.xml; do
    [ -f "$v" ] && perl -0pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
      s{(<declare-styleable.*?</declare-styleable>)}{my $b=$1; my %s; $b=~s/^(\s*<attr name="([^"]+)"\s*\/>[ \t]*\n)/$s{$2}++ ? "" : $1/gme; $b}gse' "$v"
  done
done
rm -rf "$classes/META-INF"
out=target/generated-sources/r; mkdir -p $out
packages=$(for d in target/aars/*/; do [ -d $d/res ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1; done | sort -u | paste -sd:)
res=$(for d in target/aars/*/res; do printf ' -S %s' $d; done)
assets=$([ -d src/main/assets ] && echo "-A src/main/assets" || true)
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  -I "$1" --extra-packages "$packages" -F target/resources.ap_

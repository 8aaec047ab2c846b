#!/usr/bin/env bash
# unpack-aars.sh SRC_DIR DEST_DIR: every SRC_DIR/*.aar -> DEST_DIR/<name>/ (classes.jar, res/, AndroidManifest.xml, ...)
# (maven-dependency-plugin:unpack-dependencies has no 'aar' unarchiver, so AARs are copied flat and unpacked here)
set -euo pipefail
src=$1; dest=$2
rm -rf "$dest"; mkdir -p "$dest"
shopt -s nullglob
for f in "$src"/*.aar; do
  d="$dest/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
done

# Normalise AAR resources (written for aapt2) so that Debian's aapt (v1) accepts them:
#  1. <id name="x"/>                     -> <item type="id" name="x"/>      (aapt2-only shorthand)
#  2. <attr format=".." name="android:x"/> inside styleables -> <attr name="android:x"/>
#     (aapt v1 takes a format on an android: attr as a re-definition: "Attribute android:x has already been defined")
#  3. in layouts/menus/xml etc. "@id/x" -> "@+id/x"   (aapt v1 rejects forward references to ids declared later)
for v in "$dest"/*/res/values*/*.xml; do
  [ -f "$v" ] || continue
  perl -0pi -e '
    s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
    s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*?)/>}{my ($a,$b)=($1,$2); ("$a$b" =~ /name="android:/) ? "<attr$a$b/>" : $&}ge;
  ' "$v"
done
for x in "$dest"/*/res/*/*.xml; do
  case "$x" in */res/values*/*) continue;; esac
  grep -q '"@id/' "$x" && sed -i 's/"@id\//"@+id\//g' "$x"
done
exit 0

#!/usr/bin/env bash
# Compile app res + every unpacked AAR's res with aapt (v1) against the API-29 framework-res.apk.
# Produces: R.java for the app package and for every library package (--extra-packages), and the
# binary resource APK that Robolectric loads (android_resource_apk in test_config.properties).
set -euo pipefail
: "${MANIFEST:?}" "${APP_RES:?}" "${AARS_DIR:?}" "${FRAMEWORK_RES:?}" "${R_OUT:?}" "${APK_OUT:?}"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

args=(-S "$APP_RES")
pkgs=()
for aar in $(ls -d "$AARS_DIR"/*/ 2>/dev/null | sort); do
  aar=${aar%/}
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    args+=(-S "$aar/res")
    # library R class package = package attribute of the AAR's manifest
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# AVLoadingIndicatorView (com.wang.avi) is served by no registry; the app reads only its
# R.string.app_name, so aapt also writes an R for that package from the app's own resources.
pkgs+=(com.wang.avi)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=()
[ -d "${APP_ASSETS:-/nonexistent}" ] && assets=(-A "$APP_ASSETS")

rm -rf "$R_OUT"; mkdir -p "$R_OUT" "$(dirname "$APK_OUT")"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$R_OUT" -F "$APK_OUT"

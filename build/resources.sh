#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the support-library AARs, makes R and the resource table with Debian's aapt,
# and puts the AARs' classes on the class path (Maven puts no AAR there). Skipped when its output is up to date.
# androidx AARs (leanback and what it brings) sit beside the support libraries: the res/ of an androidx AAR whose R.txt
# names only what the support AARs declare is left out (aapt v1 rejects an attr defined twice), its R package is still
# generated.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
stamp=$t/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $t/aar-files build/resources.sh -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
res=() pkgs=(yo.lib)
# "type name" of every resource that the support AARs' R.txt declare
declared=$t/aar/support-names.txt
mkdir -p $t/aar; : > "$declared"
for scope in main test; do
  # androidx first: the support copies of the classes that both carry are unzipped last and win
  for aar in $t/aar-files/$scope/androidx.*.aar $(ls $t/aar-files/$scope/*.aar 2>/dev/null | grep -v '/androidx\.[^/]*$'); do
    [ -f "$aar" ] || continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    mkdir -p "$out"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ $scope = main ] && [ -s "$d/R.txt" ]; then
      case $(basename "$aar") in
        androidx.*) ;;
        *) awk '{print $2" "$3}' "$d/R.txt" >> "$declared";;
      esac
    fi
  done
done
sort -u -o "$declared" "$declared"
for aar in $t/aar-files/main/*.aar; do
  [ -f "$aar" ] || continue
  d=$t/aar/main/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case $(basename "$aar") in
    androidx.*)
      if [ -s "$d/R.txt" ] && [ -z "$(awk '{print $2" "$3}' "$d/R.txt" | sort -u | comm -23 - "$declared" | head -1)" ]; then
        pkgs+=("$pkg")
        continue
      fi;;
  esac
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
  fi
done
mkdir -p $t/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F "$stamp"
# rs.lib.R is a first-commit file with fixed ids: aapt's copy must not stand beside it
rm -rf $t/generated-sources/r/rs/lib

#!/usr/bin/env bash
# Android resource + AAR step for the Maven build (no Gradle, no Android SDK).
#
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR dependency into target/aar/main-files/ (app scope) and target/aar/test-files/
# (test scope). It
#   0. unzips each AAR into target/aar/{main,test}/<artifact>/;
#   1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by extracting it into
#      target/classes (app AARs) or target/test-classes (test AARs) - Maven's compile and test
#      class paths start with those directories;
#   2. makes the library res/ acceptable to aapt 10 + API 29 framework-res (aar-res-compat.pl:
#      android:lStar and other post-API-29 framework names, <macro>, <id name=..>, ...);
#   3. turns the committed R.java files into res/values/public.xml (committed-r.pl), so aapt gives
#      every resource they name exactly the id they have;
#   4. runs Debian's aapt once over app res + all library res, writing target/resources.ap_ (the
#      compiled resource table + binary manifest that Robolectric loads) and R.txt (all symbols);
#   5. checks the committed R.java files against R.txt, and writes an R.java for each library
#      package with the symbols of its own R.txt (gen-lib-r.pl) into target/generated-sources/aapt;
#   6. writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
# Besides, each pinned name that src/main/res does not define yet gets a stand-in under target/
# (res-standins.pl, which prints how many), and the app's assets (src/main/assets) and the AARs' assets
# (e.g. the icon fonts) are merged into the resource package.
# Steps 3-6 are skipped when no input changed.
#
# Needs: apt-get install -y aapt android-framework-res unzip (perl is always there on Debian).
#
# usage: android-res.sh <project basedir> <build directory> <app package>
set -euo pipefail

die() { echo "android-res.sh: error: $*" >&2; exit 1; }
log() { [ -n "${ANDROID_RES_QUIET:-}" ] || echo "android-res.sh: $*" >&2; }

[ $# -eq 3 ] || die "usage: $0 <basedir> <builddir> <app package>"
BASE=$(cd "$1" && pwd)
mkdir -p "$2"
OUT=$(cd "$2" && pwd)
APP_PKG=$3

AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null 2>&1 || die "aapt not found; install it: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK" ] || die "$FRAMEWORK not found; install it: apt-get install -y android-framework-res"
command -v perl >/dev/null 2>&1 || die "perl not found"
command -v unzip >/dev/null 2>&1 || die "unzip not found; apt-get install -y unzip"

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
R_JAVA=$BASE/src/main/java/${APP_PKG//.//}/R.java
[ -f "$R_JAVA" ] || die "$R_JAVA not found"
# every committed R class (the app's, and library R classes kept in the sources) pins ids
mapfile -t R_FILES < <(find "$BASE/src/main/java" -name R.java -exec grep -l -E '^\s*public\s+final\s+class\s+R\b' {} + | sort)
AAR_MAIN=$OUT/aar/main
AAR_TEST=$OUT/aar/test
W=$OUT/android                       # scratch
GEN=$OUT/generated-sources/aapt      # library R.java files (a compile source root)
APK=$OUT/resources.ap_
mkdir -p "$W" "$OUT/classes" "$OUT/test-classes"

# ---------------------------------------------------------------- 0. unzip the AARs
# maven-dependency-plugin copied them to target/aar/{main,test}-files/ (it cannot unpack .aar)
unpack_aars() { # <dir of .aar files> <dir of unpacked AARs>
  local files=$1 root=$2 f d name
  mkdir -p "$root"
  for f in "$files"/*.aar; do
    [ -f "$f" ] || continue
    name=$(basename "$f" .aar); d=$root/$name
    [ -f "$d/.unpacked" ] && [ ! "$f" -nt "$d/.unpacked" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    touch "$d/.unpacked"
  done
  for d in "$root"/*/; do   # drop AARs that are no longer dependencies
    d=${d%/}; [ -d "$d" ] || continue
    [ -f "$files/$(basename "$d").aar" ] || rm -rf "$d"
  done
}
unpack_aars "$OUT/aar/main-files" "$AAR_MAIN"
unpack_aars "$OUT/aar/test-files" "$AAR_TEST"

# ---------------------------------------------------------------- 1. AAR classes on the class path
extract_classes() { # <aar dir root> <dest classes dir>
  local root=$1 dest=$2 d j
  [ -d "$root" ] || return 0
  for d in "$root"/*/; do
    d=${d%/}
    [ -e "$d/.classes-extracted" ] && [ ! "$d/classes.jar" -nt "$d/.classes-extracted" ] && continue
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    touch "$d/.classes-extracted"
  done
  # a module descriptor would turn the output directory into a module; signatures would not match
  rm -f "$dest/module-info.class" "$dest"/META-INF/versions/*/module-info.class \
        "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
}
extract_classes "$AAR_MAIN" "$OUT/classes"
extract_classes "$AAR_TEST" "$OUT/test-classes"

# ---------------------------------------------------------------- inputs of the resource step
LIB_DIRS=()
for d in "$AAR_MAIN"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] && LIB_DIRS+=("$d")
done

# ---------------------------------------------------------------- 2. aapt2-era library resources -> aapt1
# aapt 10 links against framework-res.apk of API 29 and knows no aapt2-only syntax; AndroidX >= core
# 1.7 / material / compose name newer framework attributes (android:lStar = API 31, ...), material
# uses <macro>, several libraries use <id name=".."/>. aar-res-compat.pl rewrites the unpacked
# library res/ in place (see its header) and declares the stand-ins it needs in res-compat/.
# public framework resources ("type/name") that aapt can link against
"$AAPT" dump resources "$FRAMEWORK" 2>/dev/null | perl -ne '
  print "$1\n" if /^\s+spec resource 0x01\w+ android:(\w+\/\w+): flags=0x(\w+)/ && (hex($2) & 0x40000000)
' | sort -u > "$W/fw-public.txt"
[ -s "$W/fw-public.txt" ] || die "could not list the resources of $FRAMEWORK"
LIB_RES=()
for d in "${LIB_DIRS[@]}"; do [ -d "$d/res" ] && LIB_RES+=("$d/res"); done
mkdir -p "$W/res-compat/values"
perl "$BASE/scripts/aar-res-compat.pl" "$W/fw-public.txt" "$W/res-compat/values/compat.xml" "${LIB_RES[@]}"

# ---------------------------------------------------------------- skip the rest when nothing changed
stamp_inputs() {
  { echo "$AAPT $FRAMEWORK $APP_PKG"; cat "$0" "$BASE"/scripts/*.pl;
    find "$APP_RES" "$BASE/src/main/assets" "$MANIFEST" "${R_FILES[@]}" -type f -printf '%p %s %T@\n' 2>/dev/null | sort;
    for d in "${LIB_DIRS[@]}"; do [ -d "$d/res" ] && find "$d/res" "$d/AndroidManifest.xml" -type f -printf '%p %s\n' | sort; done
  } | md5sum | cut -d' ' -f1
}
STAMP=$(stamp_inputs)
if [ -f "$APK" ] && [ -f "$W/stamp" ] && [ "$(cat "$W/stamp")" = "$STAMP" ] && [ -d "$GEN" ] \
   && [ -f "$OUT/test-classes/com/android/tools/test_config.properties" ]; then
  log "resources up to date"
  exit 0
fi
rm -f "$W/stamp"

# ---------------------------------------------------------------- 3. public.xml from the committed R.java files
mkdir -p "$W/res-public/values"
perl "$BASE/scripts/committed-r.pl" public "$W/res-public/values/public.xml" "${R_FILES[@]}"

# ---------------------------------------------------------------- 4. aapt
# one resource table for app + libraries (as AGP does): -S dirs in priority order, the generated
# public.xml first, then the app's res, the compat stand-ins, then each library's res
perl "$BASE/scripts/committed-r.pl" packages "${R_FILES[@]}" > "$W/committed-r-packages.txt"
printf '%s\n' "${LIB_RES[@]}" > "$W/lib-res.txt"
perl "$BASE/scripts/res-standins.pl" "$W/res-standin" "$APP_RES" "$W/lib-res.txt" "${R_FILES[@]}"
# assets: the app's own first, then each library's (the first copy of a path wins)
rm -rf "$W/assets"; mkdir -p "$W/assets"
for a in "$BASE/src/main/assets" "${LIB_DIRS[@]/%//assets}"; do
  if [ -d "$a" ]; then cp -rn "$a"/. "$W/assets"/; fi
done
SDIRS=(-S "$W/res-public" -S "$APP_RES" -S "$W/res-compat" -S "$W/res-standin")
LIBR=()
for d in "${LIB_DIRS[@]}"; do
  pkg=$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && SDIRS+=(-S "$d/res")
  # an R class for each library with symbols (R.txt), as AGP makes
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] && ! grep -qxF "$pkg" "$W/committed-r-packages.txt" && LIBR+=("$pkg=$d/R.txt")
done

rm -rf "$W/r" "$GEN"
mkdir -p "$W/r" "$GEN"
log "aapt: ${#LIB_DIRS[@]} AARs, $(( ${#SDIRS[@]} / 2 )) res dirs"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${SDIRS[@]}" -A "$W/assets" \
  -J "$W/r" --output-text-symbols "$W" \
  -F "$APK.tmp" >"$W/aapt.log" 2>&1 || { cat "$W/aapt.log" >&2; die "aapt failed"; }
grep -v -E '^\s*$' "$W/aapt.log" | grep -v -i 'warning: string .* has no default translation' >&2 || true
mv "$APK.tmp" "$APK"

# ---------------------------------------------------------------- 5. check the committed R.java files, library R classes
perl "$BASE/scripts/committed-r.pl" check "$W/R.txt" "${R_FILES[@]}" || die "committed R.java and compiled resources disagree"
perl "$BASE/scripts/gen-lib-r.pl" "$W/R.txt" "$GEN" "${LIBR[@]}"

# ---------------------------------------------------------------- 6. Robolectric test config
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "$STAMP" > "$W/stamp"
log "wrote $APK"

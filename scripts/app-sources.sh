#!/usr/bin/env bash
# Lays out the app's compile sources for both compilers (kotlinc and javac) in <build dir>/app-src:
# a symbolic link to every .java and .kt file of src/main/java and of each stand-in folder under stubs/
# (stubs/api-server is test code and stays out), less the files that pom.xml's one exclude list
# (property app.excluded: one path a line, relative to its source root; * matches any characters, for
# names that Maven would read as properties) keeps out of the build.
#
# usage: app-sources.sh <project basedir> <build directory> <exclude list>
set -euo pipefail
BASE=$(cd "$1" && pwd)
mkdir -p "$2"
OUT=$(cd "$2" && pwd)/app-src
EXCLUDED=$(printf '%s\n' "$3" | sed -e 's/#.*//' -e 's/^[[:space:]]*//' -e 's/[[:space:]]*$//' | grep -v '^$' || true)

rm -rf "$OUT"
mkdir -p "$OUT"
roots=("$BASE/src/main/java")
for d in "$BASE"/stubs/*/; do
  [ "$(basename "$d")" = api-server ] || roots+=("${d%/}")
done
n=0
for root in "${roots[@]}"; do
  while IFS= read -r -d '' f; do
    rel=${f#"$root"/}
    out=0
    while IFS= read -r pat; do
      # shellcheck disable=SC2053
      [ -n "$pat" ] && [[ $rel == $pat ]] && { out=1; break; }
    done <<<"$EXCLUDED"
    [ $out = 1 ] && continue
    [ -e "$OUT/$rel" ] && { echo "app-sources.sh: error: $rel stands in two source roots" >&2; exit 1; }
    mkdir -p "$OUT/$(dirname "$rel")"
    ln -s "$f" "$OUT/$rel"
    n=$((n + 1))
  done < <(find "$root" -type f \( -name '*.java' -o -name '*.kt' \) -print0)
done
# an excluded path that names no file is a slip in the list
while IFS= read -r rel; do
  [ -n "$rel" ] || continue
  found=0
  for root in "${roots[@]}"; do compgen -G "$root/$rel" >/dev/null && found=1; done
  [ $found = 1 ] || { echo "app-sources.sh: error: excluded file $rel does not exist" >&2; exit 1; }
done <<<"$EXCLUDED"
echo "app-sources.sh: $n source files in the build, $(grep -c . <<<"$EXCLUDED" || true) kept out" >&2

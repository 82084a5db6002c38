#!/usr/bin/env bash
# Build the resources apk for Robolectric with the ids of the checked-in R.java.
# usage: aapt-package.sh R.java MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_RES OUT_DIR
#  pass 1: aapt packages res/ as is (ids it picks itself) only to list the resources that exist;
#  then every R.java field whose resource exists gets <public> (and ids an <item type="id">)
#  in OUT_DIR/res/values/public.xml, over a copy of res/; pass 2 packages that copy.
set -euo pipefail
RJAVA=$1 MANIFEST=$2 RES=$3 ASSETS=$4 FW=$5 OUT=$6
AAPT=${AAPT:-aapt}
rm -rf "$OUT/res" "$OUT/pass1.ap_"
mkdir -p "$OUT"
"$AAPT" package -f -M "$MANIFEST" -S "$RES" -I "$FW" -F "$OUT/pass1.ap_"
"$AAPT" dump resources "$OUT/pass1.ap_" \
  | awk '$1=="spec" && $2=="resource" { s=$4; sub(/:$/, "", s); sub(/^[^:]*:/, "", s); print s }' \
  | sort -u > "$OUT/existing.txt"                      # type/name, e.g. style/Widget.Holo.Switch
awk '
  /static final class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART+6, RLENGTH-6); next }
  type != "styleable" && /static final int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
    match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART+4, RLENGTH-4)
    match($0, /0x[0-9a-fA-F]+/); id = substr($0, RSTART, RLENGTH)
    print type, name, id
  }' "$RJAVA" > "$OUT/rjava.txt"                       # type field id
cp -r "$RES" "$OUT/res"
mkdir -p "$OUT/res/values"
awk -v out="$OUT/res/values/public.xml" '
  FNR == NR { split($0, p, "/"); key = p[1] "/" p[2]; gsub(/\./, "_", key); real[key] = p[2]; next }
  { key = $1 "/" $2
    if (key in real) {
      pub = pub sprintf("  <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", $1, real[key], $3)
      if ($1 == "id") ids = ids sprintf("  <item type=\"id\" name=\"%s\" />\n", real[key])
      pinned++; used[key] = 1
    } else absent++
  }
  END {
    printf("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java by aapt-package.sh -->\n<resources>\n%s%s</resources>\n", ids, pub) > out
    printf("aapt-package: pinned %d R.java ids; %d R.java entries have no resource yet\n", pinned, absent)
    for (k in real) if (!(k in used)) extra = extra " " k
    if (extra != "") printf("aapt-package: not in R.java (aapt picks a free id, which may be one an unwritten R.java entry owns):%s\n", extra)
  }' "$OUT/existing.txt" "$OUT/rjava.txt"
ASSET_ARGS=()
if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi
"$AAPT" package -f -M "$MANIFEST" -S "$OUT/res" "${ASSET_ARGS[@]}" -I "$FW" -F "$OUT/resources.ap_"

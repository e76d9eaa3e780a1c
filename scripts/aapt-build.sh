#!/usr/bin/env bash
# Runs in generate-sources (from maven-antrun-plugin). Needs Debian's aapt + android-framework-res.
#   $1 = project basedir, $2 = project build dir (target), $3 = framework-res.apk
set -euo pipefail
BASE="$1"; BUILD="$2"; FRAMEWORK="$3"
MAIN="$BASE/src/main"
AAR_MAIN="$BUILD/aar/main"      # compile+runtime AARs (copy-dependencies, includeScope=runtime)
AAR_TEST="$BUILD/aar/test"      # test-only AARs (copy-dependencies, excludeScope=runtime)
X="$BUILD/aar/exploded"; RES="$BUILD/aar/res"; GEN="$BUILD/generated-sources/r"; OUT="$BUILD/aapt"
rm -rf "$X" "$RES" "$GEN" "$OUT"; mkdir -p "$X" "$RES" "$GEN" "$OUT" "$BUILD/classes" "$BUILD/test-classes"

# unzip exits 1 on mere warnings (e.g. sdp-android's empty classes.jar)
unz() { local rc=0; unzip -q -o "$@" || rc=$?; [ "$rc" -le 1 ]; }

S_ARGS=(); PKGS=()
for aar in "$AAR_MAIN"/*.aar; do
  n=$(basename "$aar" .aar); d="$X/$n"; mkdir -p "$d"
  unz "$aar" -d "$d"
  # classes of the AAR (and its libs/*.jar) go straight into target/classes: javac and surefire both see them
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" -d "$BUILD/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" -d "$BUILD/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$RES/$n"
    S_ARGS+=(-S "$RES/$n")
  fi
  # a library whose R.txt lists resources needs its own R class (its classes.jar reads <pkg>.R fields)
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$AAR_TEST"/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); d="$X/test-$n"; mkdir -p "$d"; unz "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unz "$d/classes.jar" -d "$BUILD/test-classes" -x 'META-INF/*'
done

# aapt v1 fix-ups of newer AAR resources:
#  1) <id name="x"/> shorthand (lifecycle, savedstate, activity) -> <item type="id" name="x"/>
#  2) android:lStar (API 31) is not in the Android 10 framework-res -> drop it from the styleable
find "$RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'

PKGS+=(com.pridevik com.service)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$OUT/resources.ap_"
set +x
cp "$MAIN/AndroidManifest.xml" "$OUT/AndroidManifest.xml"

# androidx.core 1.9.0 classes read R.styleable.ColorStateListItem_android_lStar; re-add the field,
# inserting android.R.attr.lStar (0x01010647, API 31) into the styleable array and shifting later indexes.
CORE_R="$GEN/androidx/core/R.java"
if [ -f "$CORE_R" ] && ! grep -q 'ColorStateListItem_android_lStar' "$CORE_R"; then
  python3 - "$CORE_R" <<'PY'
import re, sys
p = sys.argv[1]; s = open(p).read()
LSTAR = 0x01010647  # android.R.attr.lStar
m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', s)
ids = [int(x.strip(), 16) for x in m.group(1).split(',') if x.strip()]
pos = sum(1 for i in ids if i < LSTAR)          # keep the array sorted by attr id, as aapt writes it
ids.insert(pos, LSTAR)
arr = 'public static final int[] ColorStateListItem = {\n            ' + ', '.join('0x%08x' % i for i in ids) + '\n        };'
s = s[:m.start()] + arr + s[m.end():]
def bump(mm):
    v = int(mm.group(2)); return '%s%d;' % (mm.group(1), v + 1 if v >= pos else v)
s = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);', bump, s)
s = s.replace(arr, arr + '\n        public static final int ColorStateListItem_android_lStar = %d;' % pos, 1)
open(p, 'w').write(s)
PY
fi
echo "aapt-build: extra packages: $EXTRA"

# libconfig: com.config.utilities.Utils loads it; a stand-in built from stubs/native (see README)
mkdir -p "$BUILD/native"
gcc -shared -fPIC -o "$BUILD/native/libconfig.so" "$BASE/stubs/native/config.c"

# the panel stand-in's self-signed certificate (server key and the runs' trust store)
[ -f "$BUILD/panel.jks" ] || keytool -genkeypair -keystore "$BUILD/panel.jks" -storepass changeit -keypass changeit \
  -alias panel -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.tunnel.example \
  -ext SAN=dns:api.tunnel.example,dns:vpn-panel.example,dns:cdn.tunnel.example,dns:proxy.tunnel.example -noprompt
# the native engines' stand-in, under the names the app starts (see README)
mkdir -p "$BUILD/engines"
for e in libtun2socks.so libpdnsd.so; do cp "$BASE/stubs/engine.sh" "$BUILD/engines/$e"; chmod +x "$BUILD/engines/$e"; done

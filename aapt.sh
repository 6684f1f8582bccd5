#!/bin/sh
# Makes R.java and the resource package (target/resources.ap_) from src/main/res and from the
# resources of the AAR libraries that the build copied to target/aar.
set -e
t=target; x=$t/aar/x; mkdir -p $x $t/generated-sources/r
S=""; P=""
for a in $t/aar/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar); case $n in monitor-*|espresso-*) continue;; esac
  mkdir -p $x/$n; unzip -q -o "$a" 'res/*' AndroidManifest.xml -d $x/$n 2>/dev/null || true
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/$n/AndroidManifest.xml | head -1)"
  if [ -d $x/$n/res ]; then
    # Debian's aapt reads <item type="id"> but not the newer <id> tag.
    find $x/$n/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $x/$n/res"
  fi
done
aapt package -f -m --auto-add-overlay ${P:+--extra-packages "${P#:}"} -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $S $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_

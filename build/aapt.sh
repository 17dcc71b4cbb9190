#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files: their classes go onto the classpath
# (target/classes), their res beside the app's into Debian's aapt, which makes every R class
# and target/resources.ap_ for Robolectric.
set -e
T=target
mkdir -p $T/aars $T/classes $T/generated-sources/r
S=(); P=()
for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename $f .aar)
  [ -d $d ] || unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' -d $T/classes >/dev/null
  done
  if [ -d $d/res ]; then
    # aapt1 reads <id name> only as <item type="id">, and no format on re-declared android: attrs
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    S+=(-S $d/res)
    P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J $T/generated-sources/r -F $T/resources.ap_

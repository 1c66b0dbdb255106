#!/bin/bash
# Run by Maven at generate-sources (cwd = project root), after target/aars.txt and
# target/test-aars.txt list the AARs. Unpacks them (classes into target/classes, test-only
# ones into target/test-classes), runs aapt once (app res first), writes each library's R
# from its R.txt with the app's ids, and points Robolectric at the manifest and .ap_.
set -euo pipefail
T=target; A=$T/aars; R=$T/generated-sources/r; PKG=com.relax.d2021y.riversoundsforsleep
rm -rf $A $R && mkdir -p $A $R $T/classes $T/test-classes/com/android/tools
res=(); libs=()
for aar in $(tr : ' ' < $T/test-aars.txt); do
  d=$A/$(basename "$aar" .aar); out=$T/classes
  grep -qF "$aar" $T/aars.txt || out=$T/test-classes
  unzip -qo "$aar" -d $d
  # the rating dialog was built on the unserved support library: map its classes to androidx
  if [[ $d == */ratingdialog-* ]]; then python3 tools/jetify.py $d/classes.jar; fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $T/classes ] && [ -d $d/res ] || continue
  res+=(-S $d/res); [ -s $d/R.txt ] && libs+=($d)
  # aapt v1 rejects three aapt2 forms
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
  find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's|="@id/|="@+id/|g' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $R --output-text-symbols $T -F $T/resources.ap_
for d in "${libs[@]}"; do
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); mkdir -p $R/${p//.//}
  awk -v pkg=$p 'NR == FNR { k = $2 " " $3; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); v[k] = $0; next }
    { k = $2 " " $3; f[$2] = f[$2] "    public static final " $1 " " $3 " = " (k in v ? v[k] : $1 == "int" ? "0" : "{}") ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (t in f) print "  public static final class " t " {\n" f[t] "  }"; print "}" }' \
    $T/R.txt $d/R.txt > $R/${p//.//}/R.java
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" $PKG > $T/test-classes/com/android/tools/test_config.properties

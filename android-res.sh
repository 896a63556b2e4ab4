#!/bin/sh
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources, in the project dir.
#  in : target/aars.txt (dependency:build-classpath of the resolved AARs), src/main/AndroidManifest.xml, src/main/res,
#       the shipped R.java files under src/main/java (their ids are kept: pinned with aapt2 --stable-ids)
#  out: target/classes/**            classes.jar (+ libs/*.jar) of every AAR: on kotlinc/javac/kapt/surefire classpaths
#       target/resources.ap_         aapt2-linked resources + manifest (Robolectric loads it)
#       target/generated-sources/r/  R.java of each library package (skipped where src ships one)
#       target/test-classes/com/android/tools/test_config.properties   (Robolectric: where the apk and manifest are)
# needs: apt-get install aapt android-framework-res   (Debian's Android 10 aapt2 + API 29 framework-res.apk)
set -eu
T=target; X=$T/aar-x; G=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f $FW ] || { echo "android-res.sh: apt-get install aapt android-framework-res" >&2; exit 1; }

# up to date? (same AAR list, nothing newer in res/manifest/R.java/this script)
if cmp -s $T/aars.txt $X/aars.txt && [ -f $T/resources.ap_ ] && [ -z "$(find "$0" src/main/AndroidManifest.xml src/main/res src/main/java \
     -newer $T/resources.ap_ \( -name R.java -o -path '*/res/*' -o -name '*.xml' -o -name '*.sh' \) | head -1)" ]; then exit 0; fi

# 1. unzip the AARs (again only if the list changed; stale classes go with target/classes), compile their res
if ! cmp -s $T/aars.txt $X/aars.txt; then
  rm -rf $X $T/classes; mkdir -p $X $T/classes; i=100
  for aar in $(tr ':' ' ' < $T/aars.txt); do
    i=$((i+1)); d=$X/$i-$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o "$d/res.zip"; fi
  done
  rm -f $T/classes/module-info.class
  cp $T/aars.txt $X/aars.txt
fi
aapt2 compile --dir src/main/res -o $X/app-res.zip
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)

# 2. stable ids = every int constant of the shipped R.java files (a field name has '_' where the resource name has '.')
grep -rhoE 'name="[^"]*\.[^"]*"' src/main/res $X/*/res 2>/dev/null | sed 's/name="\(.*\)"/\1/' | sort -u > $X/dotted.txt
find src/main/java src/main/kotlin -name R.java 2>/dev/null | xargs cat | awk -v pkg="$PKG" '
  FNR==NR { u=$0; gsub(/\./,"_",u); dot[u]=$0; next }
  /static final class [a-z]+/ { match($0,/class [a-z]+/); t=substr($0,RSTART+6,RLENGTH-6) }
  t!="styleable" && /static (final )?int [A-Za-z0-9_]+ *= *(0x)?[0-9a-fA-F]+;/ {
    s=$0; sub(/.*static (final )?int /,"",s); n=s; sub(/ *=.*/,"",n); v=s; sub(/.*= */,"",v); sub(/;.*/,"",v)
    if (v !~ /^0x/) v=sprintf("0x%08x", v); if (n in dot) n=dot[n]
    printf "%s:%s/%s = %s\n", pkg, t, n, v }' $X/dotted.txt - > $X/stable-ids.txt

# 3. link: every library as an overlay, the app last (it wins); full symbol table -> $X/R.txt
RES=$(for z in $X/*/res.zip; do [ -f "$z" ] && printf ' -R %s' "$z"; done)
#    (android:dataExtractionRules is API 31, unknown to the API 29 framework-res: aapt2 links a copy without it;
#     Robolectric reads the manifest itself)
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > $X/AndroidManifest.xml
aapt2 link -o $T/resources.ap_ -I $FW --manifest $X/AndroidManifest.xml --auto-add-overlay \
  --stable-ids $X/stable-ids.txt --output-text-symbols $X/R.txt $RES -R $X/app-res.zip

# 4. R.java per library package, as AGP makes them: the symbols of its own R.txt with the app's ids
rm -rf $G; mkdir -p $G
for d in $X/*/; do
  [ -s "$d/R.txt" ] || continue
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); p=$(echo "$lib" | tr . /)
  if [ -f src/main/java/$p/R.java ] || [ -f src/main/kotlin/$p/R.java ] || [ -f $G/$p/R.java ]; then continue; fi
  mkdir -p $G/$p
  sort -k2,2 -s "$d/R.txt" | awk -v pkg="$lib" '
    FNR==NR { k=$2" "$3; $1=$2=$3=""; sub(/^ +/,""); v[k]=$0; next }
    FNR==1 { printf "package %s;\n\npublic final class R {\n", pkg }
    { k=$2" "$3; if (!(k in v)) next
      if ($2!=c) { if (c!="") print "  }"; c=$2; printf "  public static final class %s {\n", c }
      printf "    public static %s %s = %s;\n", $1, $3, v[k] }
    END { if (c!="") print "  }"; print "}" }' $X/R.txt - > $G/$p/R.java
done

# 5. Robolectric reads this from the test classpath (binary resources mode)
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$(pwd)/src/main/AndroidManifest.xml" "$(pwd)/$T/resources.ap_" "$PKG" > $T/test-classes/com/android/tools/test_config.properties

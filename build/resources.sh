#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes into target/classes), links the app's and the
# libraries' resources with Debian's aapt v1, writes the R classes of the app and of each library
# package, and tells Robolectric where the manifest and the linked resources are.
# Argument: the file that maven-dependency-plugin's build-classpath wrote with the AAR paths.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
app=com.example.compassapplication
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $out/aars $out/generated-sources/r $out/r-txt
mkdir -p $out/aars $out/classes $out/generated-sources/r $out/r-txt $out/test-classes/com/android/tools

IFS=: read -r -a aar_files < "$1" || true
res=(-S src/main/res)
for f in "${aar_files[@]}"; do
    case "$f" in *.aar) ;; *) continue ;; esac
    d=$out/aars/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d $out/classes
    done
    [ -d "$d/res" ] || continue
    # aapt v1 does not know some newer syntax of the libraries' resources.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
    -A src/main/assets -J $out/generated-sources/r --output-text-symbols $out/r-txt \
    -F $out/resources.ap_

# The libraries' classes read their own R classes: give each library package the symbols of its
# R.txt with the ids that aapt gave them in the app.
for d in $out/aars/*/; do
    [ -f "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != $app ] && cat "$d/R.txt" >> "$out/r-txt/$pkg.keys"
done
for keys in $out/r-txt/*.keys; do
    [ -f "$keys" ] || continue
    pkg=$(basename "$keys" .keys)
    dir=$out/generated-sources/r/${pkg//.//}
    mkdir -p "$dir"
    awk 'NR == FNR { want[$2 " " $3] = 1; next } ($2 " " $3) in want' "$keys" $out/r-txt/R.txt |
        sort -s -k2,2 |
        awk -v pkg="$pkg" '
            BEGIN { print "package " pkg ";\npublic final class R {" }
            $2 != type { if (type != "") print "}"; type = $2; print "public static final class " type " {" }
            $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static final int[] " $3 " = " v ";"; next }
            { print "public static final int " $3 " = " $4 ";" }
            END { if (type != "") print "}"; print "}" }' > "$dir/R.java"
done

cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=$app
PROPS

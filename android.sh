#!/usr/bin/env bash
# Run by Maven before compiling. Maven cannot resolve Google's poms transitively, so android-deps.txt
# lists their whole closure flat (group:artifact:version:type [test]). This fetches them, unzips
# their classes into target/classes (test-only ones into target/test-classes), builds the resource
# table and the libraries' R classes with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
deps() { tr : ' ' < android-deps.txt; }
if [ ! -e "$t/aar/done" ]; then
    mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
    {
        echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
        deps | while read -r g a v type scope; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
            echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        done
        echo '</dependencies></project>'
    } > "$t/aar/pom.xml"
    mvn -B -q -f "$t/aar/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$t/aar"
    deps | while read -r g a v type scope; do
        out=$t/classes
        [ "$scope" = test ] && out=$t/test-classes
        if [ "$type" = jar ]; then unzip -qo "$t/aar/$a-$v.jar" -d "$out"; continue; fi
        d=$t/aar/$a-$v
        unzip -qo "$t/aar/$a-$v.aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
        # aapt1 knows neither API 31's android:lStar nor aapt2's <id name=".."/>.
        if [ "$scope" != test ] && [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
                -e 's/ android:lStar="[^"]*"//g' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        fi
    done
    touch "$t/aar/done"
fi
res=() pkgs=()
while read -r g a v type scope; do
    d=$t/aar/$a-$v
    if [ "$type$scope" = aar ] && [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ "$type$scope" = aar ] && [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done < <(deps)
rm -rf "$t/aapt" && mkdir -p "$t/aapt"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J "$t/aapt" \
    --custom-package de.quavarex.argus.aaptcheck --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    --non-constant-id -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/aapt" -name R.java)
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.quavarex.argus\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Android resources without an Android SDK: explodes the AARs that Maven copied, puts their classes
# on the class paths, builds the page asset, links all res/ with Debian's aapt v1 into the resources
# package and the R classes, and points Robolectric at them.
# Usage: build/resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
fw=$2
ex=$out/aars/exploded

for scope in main test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        d=$ex/$scope/$(basename "$aar" .aar)
        [ -f "$d/.done" ] && continue
        rm -rf "$d" && mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        if [ -d "$d/res" ]; then
            # AAR res/ is written for aapt2; these rewrites make aapt v1 read it.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr[^>]*name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#(<attr)[[:space:]]+format="[^"]*"([[:space:]]+name="android:)#\1\2#g' {} +
            find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
            find "$d/res" \( -name 'avd_show_password*.xml' -o -name 'avd_hide_password*.xml' \) -exec sh -c \
                'echo "<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"/>" > "$1"' _ {} \;
        fi
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
        for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$classes"; done
        touch "$d/.done"
    done
done

# The editor page: Tiptap from the npm registry, bundled into one asset.
if [ -f editor/build.js ]; then
    [ -d editor/node_modules ] || npm ci --prefix editor --no-audit --no-fund
    node editor/build.js "$out/assets"
fi

apk=$out/resources.ap_
if [ ! -f "$apk" ] || [ ! -f "$out/classes/com/lormemex/trans/R.class" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$out/assets" "$ex" -newer "$apk" 2>/dev/null | head -1)" ]; then
    args=()
    [ -d src/main/res ] && [ -z "${NO_APP_RES:-}" ] && args+=(-S src/main/res)
    pkgs=()
    for d in "$ex"/main/*/; do
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            args+=(-S "$d/res")
            pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
    [ -d "$out/assets" ] && args+=(-A "$out/assets")
    rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
    manifest=src/main/AndroidManifest.xml
    if [ -n "${NO_APP_RES:-}" ]; then
        mkdir -p "$out/bare" && manifest=$out/bare/AndroidManifest.xml
        echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.lormemex.trans"/>' > "$manifest"
    fi
    aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" "${args[@]}" \
        --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/generated-sources/r" -F "$apk"
    # Compiled here: as Kotlin sources these 40 MB of R classes are slow.
    find "$out/generated-sources/r" -name R.java > "$out/r-sources.txt"
    javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" @"$out/r-sources.txt"
fi

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.lormemex.trans
PROPS

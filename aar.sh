# Run by Maven in generate-sources: unzips the AARs that it copied to target/aar, puts their classes
# in target/classes, links the app's resources with theirs by Debian's aapt into R (compiled there
# too) and a resource apk, and tells Robolectric where the manifest and that apk are.
set -e
cd target
rm -rf aar-x gen
mkdir -p aar-x gen classes test-classes/com/android/tools
res="-S ../src/main/res" packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
manifest=$(realpath ../src/main/AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M "$manifest" $res -I /usr/share/android-framework-res/framework-res.apk \
    -J gen -F app.apk --extra-packages "${packages#:}"
javac -nowarn -d classes $(find gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.obdazo.obdazo\n' \
    "$manifest" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties

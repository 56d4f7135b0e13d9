# Builds the resource package with aapt v1, giving every resource the id that R.java holds for it.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf target/res target/assets target/sym target/aapt && mkdir -p target/assets target/sym target/aapt target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
  d=target/aar/$(basename "$aar" .aar); rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d target/classes
  [ -d "$d/assets" ] && cp -r "$d/assets/." target/assets/
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I $FW -J target/sym --output-text-symbols target/sym
cp -r src/main/res target/res
sh build/pin-ids.sh src/main/java/it/minnow/foldr/R.java target/sym/R.txt > target/res/values/public.xml
aapt package -f -m -M src/main/AndroidManifest.xml -S target/res -A target/assets -I $FW -F target/resources.ap_ -J target/aapt --extra-packages com.github.curioustechizen.ago
cp -r target/aapt/com target/generated-sources/r/

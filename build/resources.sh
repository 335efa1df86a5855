#!/usr/bin/env bash
# Android resources: Debian's aapt compiles the app's and the libraries' resources into one table
# (target/resources.ap_) and writes the libraries' R classes, which AARs don't ship; Robolectric
# reads the table, manifest and assets through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-res $T/generated-r && mkdir -p $T/aar-res $T/generated-r $T/classes/com/android/tools
args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -Z1 "$aar" 'res/*' >/dev/null 2>&1 || continue
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d $T/aar-res/$name
  # Debian's framework is API 29: drop the qualifiers newer than that, and rewrite the rest.
  find $T/aar-res/$name/res -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} +
  python3 build/aar_res.py $T/aar-res/$name/res
  args+=(-S $T/aar-res/$name/res)
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-res/$name/AndroidManifest.xml | head -1))
done
# aapt wants attr at type 0x01, where R.java has anim: anim goes to the free type 0x02 for aapt,
# and arsc_swap.py swaps the two ids back afterwards.
rm -rf $T/res-app && cp -r src/main/res $T/res-app
sed -i -E 's/(type="anim" name="[^"]*" id="0x7f)01/\102/' $T/res-app/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res-app "${args[@]}" \
  -A src/main/assets -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/generated-r -F $T/resources.ap_
python3 build/arsc_swap.py $T/resources.ap_ 01 02 $T/generated-r
# android:lStar (API 31) was dropped for aapt; androidx.core reads it under the index of its own lStar.
find $T/generated-r -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
# The app's own R.java keeps its ids (res/values/public.xml pins them); the libraries' come from aapt.
find $T/generated-r -name R.java ! -path "*/com/velrotor/hybrid/*" > $T/generated-r/sources.txt
javac -nowarn -d $T/classes @$T/generated-r/sources.txt
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.velrotor.hybrid
P

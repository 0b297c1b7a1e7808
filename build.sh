# Maven's generate-sources step (pom.xml), given the JDK's home: compiles the app's resources with
# the androidx aars' by Debian's aapt into R classes and the resource apk that Robolectric loads,
# unpacks the aars' classes into target/classes and builds the JNI glue against Debian's Nestopia.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r lib test-classes/com/android/tools
pkgs= res=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && mkdir $dir && (cd $dir && unzip -q ../$(basename $aar))
  (cd classes && unzip -qo ../$dir/classes.jar)
  [ -d $dir/res ] || continue
  # This aapt takes ids only in the <item type="id"> form.
  find $dir/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  res="$res -S $dir/res"
done
aapt package -f -m --auto-add-overlay --custom-package nostalgia.framework --extra-packages ${pkgs#:} \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=nostalgia.framework
EOF
core=/usr/lib/$(gcc -print-multiarch)/libretro
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -I/usr/include/libretro-common \
  -o lib/libnostalgia.so ../src/main/cpp/*.c -L$core -l:nestopia_libretro.so -Wl,-rpath,$core

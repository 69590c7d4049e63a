# Unpacks the AARs; aapt links their resources into res.apk and writes their R classes.
set -e
cd target
mkdir -p aars gen classes
res= packages=
for aar in aar/*.aar; do
  dir=aars/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d classes
  # aapt v1 knows no android:lStar (API 31) and no <id> element.
  [ -f $dir/res/values/values.xml ] && sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' $dir/res/values/values.xml
  [ -d $dir/res ] && res="$res -S $dir/res"
  [ -s $dir/R.txt ] && packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -F res.apk -J gen \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package androidx.core --extra-packages ${packages#:}
javac -nowarn -d classes $(find gen -name R.java)

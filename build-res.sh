#!/bin/bash
# Recursos con aapt 1 de Debian: clases de los AAR al class path, R de las librerías y el APK de recursos
set -e
T=target; X=$T/aarx; rm -rf $X $T/generated-sources/r; mkdir -p $X $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
# R.java es el archivo dado: cada recurso que existe conserva su id con un public.xml generado
rm -rf $T/res; cp -r src/main/res $T/res; R=src/main/java/com/example/apihealthapp/R.java
{ echo '<resources>'; type=
  while read -r a b c d e f g; do
    [ "$d" = class ] && type=$e && continue
    [ "$c" = int ] || continue; n=$d id=${f%;}
    if [ $type = id ]; then echo "<item type=\"id\" name=\"$n\"/>"
    else [ $type = style ] && n=${n//_/.}
      grep -rqF "name=\"$n\"" src/main/res/values || ls src/main/res/$type*/$n.* >/dev/null 2>&1 || continue
    fi; echo "<public type=\"$type\" name=\"$n\" id=\"$id\"/>"
  done < $R; echo '</resources>'; } > $T/res/values/public.xml
res=(-S $T/res); pkgs=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename $aar .aar); unzip -qo $aar -d $d
  case $d in *monitor*|*espresso*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    # aapt 1 no lee estas formas de aapt2
    find $d/res -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find $d/res -name '*.xml' -path '*layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package ${pkgs[0]} --extra-packages $extra
P=$PWD; cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_merged_resources=$P/src/main/res
android_merged_assets=$P/src/main/assets
android_resource_apk=$P/$T/resources.ap_
android_custom_package=com.example.apihealthapp
EOP

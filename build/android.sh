#!/usr/bin/env bash
# Fetches the Android libraries pinned in android-deps.lock, unpacks their classes into
# target/classes (test ones into target/test-classes) and runs Debian's aapt for R and the
# resource apk that Robolectric loads. Called by Maven in generate-sources.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target; D=$T/deps; M2=${1:-$HOME/.m2/repository}
rm -rf $T/classes $T/test-classes $D; mkdir -p $T/classes $T/test-classes $D/aar $T/gen
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v type scope; do
    [ -n "$g" ] || continue
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type>"
    [ "$scope" = test ] && echo '<scope>test</scope>'
    case "$g" in androidx.*|com.google.android.*)
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>';; esac
    echo '</dependency>'
  done < android-deps.lock
  echo '</dependencies></project>'
} > $D/pom.xml
mvn -q -B -Dmaven.repo.local="$M2" -f $D/pom.xml \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope -Dmdep.prependGroupId -DoutputDirectory=lib \
  -DexcludeArtifactIds=kotlin-stdlib,kotlin-stdlib-jdk7,kotlin-stdlib-jdk8,kotlin-stdlib-common \
  -DexcludeGroupIds=junit,com.squareup.okio
unpack() { # jar, target folder, library name
  local tmp=$D/tmp; rm -rf $tmp; mkdir -p $tmp; unzip -qo "$1" -d $tmp
  rm -f $tmp/META-INF/MANIFEST.MF
  for m in $tmp/META-INF/*.kotlin_module; do mv "$m" "$tmp/META-INF/$3-$(basename "$m")"; done
  if [ -d $tmp/META-INF/services ]; then
    mkdir -p "$2/META-INF/services"
    for s in $tmp/META-INF/services/*; do cat "$s" >> "$2/META-INF/services/$(basename "$s")"; done
    rm -rf $tmp/META-INF/services
  fi
  cp -r $tmp/. "$2/"
}
RES=(); PKGS=()
for f in $D/lib/*/*; do
  out=$T/classes; [[ $f == */test/* ]] && out=$T/test-classes
  name=$(basename "${f%.*}")
  if [[ $f == *.aar ]]; then
    x=$D/aar/$name; unzip -qo "$f" -d $x
      for j in $x/classes.jar $x/libs/*.jar; do unpack "$j" $out $name-$(basename "$j" .jar); done
    if [ -d $x/res ]; then
      grep -rl 'android:lStar' $x/res | xargs -r sed -i '/name="android:lStar"/d' || true
      grep -rl '<id name=' $x/res | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
      RES+=(-S $x/res)
    fi
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1))
  else
    unpack "$f" $out $name
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
r=$T/gen/androidx/core/R.java
sed -i 's/^\(.*\)int ColorStateListItem_lStar\(.*\)$/&\n\1int ColorStateListItem_android_lStar\2/' $r
javac -nowarn -d $T/classes $(find $T/gen -name R.java)

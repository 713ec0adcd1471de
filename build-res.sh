#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AndroidX artifacts of target/aar on the class path
# and packages the app's resources with theirs into target/together.ap_ (R classes in target/gen).
set -e
cd target
rm -rf aarx gen && mkdir -p aarx gen classes
res=() pkgs=()
for f in aar/*.jar; do unzip -qo "$f" -d classes; done
for f in aar/*.aar; do
  d=aarx/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither API 30+ resources nor the short id form.
  find "$d/res" -maxdepth 1 -name '*-v[3-9][0-9]*' ! -name 'layout-v3*' -exec rm -r {} +
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
# API 31 attributes are left to Robolectric, which reads the manifest itself.
grep -v dataExtractionRules ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F together.ap_ \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The checked-in R.java stays the app's R.
rm gen/com/example/together/R.java

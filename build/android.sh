#!/usr/bin/env bash
# The Android part of the build, which Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks the AndroidX artifacts that maven-dependency-plugin copied to target/android/artifacts (their classes
# go into target/classes, their res/ beside them), then links the resource apk with Debian's aapt 1 and writes
# the libraries' R classes to target/android/gen. The app's own R is src/main/java/smart/snapshot/protocol/R.java.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$root/target/android
rm -rf "$out/aar" "$out/gen"
mkdir -p "$out/aar" "$out/gen" "$root/target/classes"
res=() packages=()
for artifact in "$out"/artifacts/*; do
  case $artifact in
    *.jar) (cd "$root/target/classes" && jar xf "$artifact") ;;
    *.aar)
      dir=$out/aar/$(basename "$artifact" .aar)
      mkdir -p "$dir" && (cd "$dir" && jar xf "$artifact")
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$root/target/classes" && jar xf "$jar")
      done
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
      if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id name=".."/> nor android:lStar (newer than its framework-res)
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/' -e '/name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$out/gen/smart"

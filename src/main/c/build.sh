#!/usr/bin/env bash
# Builds the app's own native library libblurimage.so (BlurImage.doBlurNative) into $1 with gcc and the JNI headers of the JDK in $2.
set -e
out=$1
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libblurimage.so" "$here/blurimage.c"

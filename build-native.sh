#!/usr/bin/env bash
# Compiles the app's own native library (src/main/c) with gcc and the JDK's JNI headers into TARGET/native.
set -e
target=$1
base=$2
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libblurimage.so" "$base/src/main/c/blurimage.c"

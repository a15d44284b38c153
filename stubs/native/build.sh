#!/usr/bin/env bash
# Builds the native stand-ins for the camera libraries (libuvcp.so, and empty libusb.so and libuvc.so) into $1.
set -e
out=$1
jdk=${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libuvcp.so" "$here/uvcp.c" -lpthread
echo 'int uvc_stub_empty;' > "$out/empty.c"
gcc -shared -fPIC -o "$out/libusb.so" "$out/empty.c"
gcc -shared -fPIC -o "$out/libuvc.so" "$out/empty.c"
rm "$out/empty.c"

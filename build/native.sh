#!/usr/bin/env bash
# Builds the editor's JNI library (src/main/c/hsv.c, loaded by yo.lib.skyeraser.cv.ColorKiller as "hsv") with the
# machine's gcc into target/native/libhsv.so, where the tests and the start find it (-Djava.library.path).
# Skipped when the library is newer than its source.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/native/libhsv.so
src=src/main/c/hsv.c
if [ -f "$out" ] && [ "$out" -nt "$src" ] && [ "$out" -nt build/native.sh ]; then
  exit 0
fi
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -o "$out" "$src" -lm

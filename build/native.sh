#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/native/ (lib<Name>.so from <Name>.c) into target/native, which the
# tests and the runner put on java.library.path.
set -euo pipefail
mkdir -p target/native
jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "target/native/lib$(basename "$c" .c).so" "$c"
done

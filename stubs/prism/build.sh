#!/usr/bin/env bash
# Builds the Prism launcher STAND-IN (see prismlauncher.c) as <dir>/prismlauncher.
set -e
out=${1:?usage: stubs/prism/build.sh <output dir>}
mkdir -p "$out"
cc -O2 -o "$out/prismlauncher" "$(dirname "$0")/prismlauncher.c"

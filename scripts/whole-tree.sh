#!/bin/sh
# Compiles the whole tree (src/main/java and stubs/) regardless of the pom's exclusion list,
# then prints the remaining compile errors counted per package, most first.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
mvn -B -Pwhole-tree -Dmaven.compiler.showWarnings=false compile > target/whole-tree.log 2>&1
grep -E '^\[ERROR\] /.*\.java:\[' target/whole-tree.log | sort -u \
  | sed -E 's#^\[ERROR\] .*/(src/main/java|stubs)/##; s#/[^/]*\.java:.*##; s#/#.#g' \
  | sort | uniq -c | sort -rn
echo "total: $(grep -cE '^\[ERROR\] /.*\.java:\[' target/whole-tree.log) errors (full log: target/whole-tree.log)"

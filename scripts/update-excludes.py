#!/usr/bin/env python3
"""Rewrites the compiler plugin's exclusion list in pom.xml to the files that do not compile yet.

Starts from the files with errors in a whole-tree compile (scripts/whole-tree.sh), then adds each file that
fails once those are out, until the build's compile passes. Run it after filling a gap; commit the pom it leaves.
"""
import os
import re
import subprocess
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
POM = os.path.join(ROOT, 'pom.xml')
ERROR = re.compile(r'\[ERROR\] ' + re.escape(ROOT) + r'/(?:src/main/java|stubs)/(\S+\.java):\[')


def set_excludes(files):
    pom = open(POM).read()
    block = ''.join('            <exclude>%s</exclude>\n' % f for f in sorted(files))
    pom = re.sub(r'(<!-- not-yet-compiling files[^\n]*-->\n)(.*?)(          </excludes>)',
                 lambda m: m.group(1) + block + m.group(3), pom, flags=re.S)
    open(POM, 'w').write(pom)


def failing(log):
    with open(log) as f:
        return {m.group(1) for m in map(ERROR.match, f) if m}


def main():
    log = os.path.join(ROOT, 'target', 'update-excludes.log')
    subprocess.run(['sh', os.path.join(ROOT, 'scripts', 'whole-tree.sh')], cwd=ROOT, stdout=subprocess.DEVNULL)
    excluded = failing(os.path.join(ROOT, 'target', 'whole-tree.log'))
    while True:
        set_excludes(excluded)
        done = subprocess.run('mvn -B -o compile > "%s" 2>&1' % log, shell=True, cwd=ROOT).returncode == 0
        more = failing(log)
        print('%d files excluded, %d more failing' % (len(excluded), len(more)), flush=True)
        if done:
            return 0
        if not more - excluded:
            print('the compile fails outside the source files: see ' + log)
            return 1
        excluded |= more


if __name__ == '__main__':
    sys.exit(main())

#!/usr/bin/env bash
# Starts ICC3D from the compiled classes, building first when needed. Arguments are passed on
# ("./run.sh ?" prints the help). Needs a display: here, run it under
# xvfb-run -a.
set -e
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -print -quit)" ]; then
    mvn -B -q -DskipTests compile
    touch target/classpath.txt
fi
classpath="$PWD/target/classes:$(cat target/classpath.txt)"
cd target/classes
mkdir -p profiles prColorSpace
exec java --add-exports java.desktop/sun.awt=ALL-UNNAMED -Djava.library.path=/usr/lib/jni \
    -cp "$classpath" daltazo.ICC3D "$@"

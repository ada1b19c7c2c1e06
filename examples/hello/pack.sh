#!/usr/bin/env bash
# Packs examples/hello/Hello.java with the singlejar launcher into one jar, target/hello/hello-app.jar:
# the de.sytavia.swt.shared classes, hello.jar nested at the root, its module list and a manifest naming
# the launcher and the app's main class. Run from the project's root after the build; then:
#   java -jar target/hello/hello-app.jar a b
set -e
out=target/hello
rm -rf "$out" && mkdir -p "$out/classes" "$out/app/de"
javac --release 8 -d "$out/classes" examples/hello/Hello.java
jar cf "$out/app/hello.jar" -C "$out/classes" .
cp -r target/classes/de/sytavia "$out/app/de/"
java -cp target/classes build/WriteModuleList.java "$out/app"
printf 'Main-Class: de.sytavia.swt.shared.singlejar.ClassLoader\nSingle-Jar-Main-Class: example.hello.Hello\nImplementation-Version: 1.0.0\n' > "$out/manifest"
jar cfm "$out/hello-app.jar" "$out/manifest" -C "$out/app" .

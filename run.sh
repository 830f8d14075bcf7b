#!/usr/bin/env bash
# Starts the stand-in site (stubs/PanoramaSite.java) on loopback, and the app in
# MicroEmulator's window (large device) pointed at it through Base-URL.
# PORT=8080 by default; the emulator keeps its record stores in ~/.microemulator.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath \
    -DincludeScope=test -DexcludeArtifactIds=cldcapi11,midpapi20,junit,hamcrest-core
java stubs/PanoramaSite.java "$PORT" &
SITE=$!
trap 'kill $SITE' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do
    kill -0 $SITE || exit 1
    sleep 0.2
done
printf 'Base-URL: http://127.0.0.1:%s/vr/\n' "$PORT" > target/site.jad
java -cp "target/classes:$(cat target/emulator.classpath)" org.microemu.app.Main --usesystemclassloader \
    --device org/microemu/device/large/device.xml iApp --propertiesjad target/site.jad

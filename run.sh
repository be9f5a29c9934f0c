#!/usr/bin/env bash
# Starts the stand-in server, then the app under Robolectric (its host here), and prints what the screen shows.
#   ./run.sh                       the launcher activity (SplashActivity)
#   ./run.sh AppUtilityActivity SUBAPP1   the app code screen, with a code typed and submitted
#   LINK=sapjt6g8p://sap/pdf?feedUrl=... ./run.sh   SplashActivity opened by a link
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
java -cp "$cp" com.lanmetra.standin.StandInServer & server=$!
trap 'kill $server' EXIT
sleep 1
java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Dactivity="${1:-SplashActivity}" ${2:+-Dcode="$2"} ${LINK:+-Dlink="$LINK"} \
  org.junit.runner.JUnitCore com.lanmetra.thechurchapp.AppLauncher

#!/usr/bin/env bash
# The start: builds, then runs MainActivity under Robolectric at TV size against the portal replacement,
# with a remote control on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
  -Djavax.net.ssl.trustStore=target/portal/trust.p12 -Djavax.net.ssl.trustStorePassword=portal \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore ru.dorvolia.tv.TvStart

#!/bin/sh
# Starts the app under Robolectric: `./start.sh` runs MainActivity with its Dart side reading lines from
# standard input; `./start.sh io.appmetrica.analytics.billingv6.BillingMonitorStart` runs the billing
# monitor example.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore "${1:-com.zennolio.aidraw.Start}"

#!/usr/bin/env bash
# Builds the plug-in and starts Nexus OSS 2.5.1-01 with it on http://127.0.0.1:8081/nexus (admin / admin123),
# beside the Insight stand-in on http://127.0.0.1:${INSIGHT_PORT:-8090} (its log: target/insight-server.log).
# The host is laid out in target/nexus-run on the first start and kept until `mvn clean`; the plug-in is
# installed anew on every start. Nexus logs to target/nexus-run/sonatype-work/nexus/logs/nexus.log.
set -euo pipefail
cd "$(dirname "$0")"

mvn -q dependency:unpack@unpack-nexus
mvn -q package -DskipTests

version=$(sed -n 's:^  <version>\(.*\)</version>:\1:p' pom.xml | head -1)
plugin=nexus-healthcheck-plugin-$version
run=target/nexus-run
home=$run/nexus-oss-webapp-2.5.1-01
work=$run/sonatype-work/nexus

if [ ! -d "$home" ]; then
  mkdir -p $run
  cp -r target/nexus-bundle/nexus-oss-webapp-2.5.1-01 target/nexus-bundle/sonatype-work $run/
  # Nexus 2.5 on Java 17: appcontext 3.2 recurses forever there, and JAXB is no longer part of the JDK.
  rm $home/lib/appcontext-3.2.jar
  cp target/host-lib/*.jar $home/lib/
  sed -i 's/^application-host=.*/application-host=127.0.0.1/' $home/conf/nexus.properties
fi

rm -rf $work/plugin-repository/nexus-healthcheck-plugin-*
mkdir -p $work/plugin-repository
cp -r target/$plugin $work/plugin-repository/

# The Insight stand-in, and the plug-in's setting that points at it.
insight_port=${INSIGHT_PORT:-8090}
mkdir -p $work/conf
grep -qs '^insight.url=' $work/conf/healthcheck.properties ||
  echo "insight.url=http://127.0.0.1:$insight_port" >> $work/conf/healthcheck.properties
java stubs/insight-server/InsightServer.java $insight_port stubs/insight-server/components.tsv \
  > target/insight-server.log 2>&1 &
insight=$!
trap 'kill $insight' EXIT

cd $home
java -Djava.util.prefs.userRoot="$PWD/../prefs" \
  --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED \
  --add-opens java.desktop/java.awt.font=ALL-UNNAMED \
  -cp "conf/:lib/*" org.sonatype.nexus.bootstrap.Launcher ./conf/jetty.xml

#!/bin/sh
# Builds SimpleJack, lays out Robocode's working dir in target/robocode and runs the project's
# battle in Debian's Robocode. Arguments go on to Robocode, e.g. -nodisplay -results results.txt.
set -e
root=$(cd "$(dirname "$0")" && pwd)
mvn -q -f "$root/pom.xml" compile
dir=$root/target/robocode
exec java -Xmx512M \
  --add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED \
  --add-opens=java.desktop/sun.awt=ALL-UNNAMED \
  -DWORKINGDIRECTORY="$dir" -cp /usr/share/java/robocode.jar \
  robocode.Robocode -battle "$dir/battles/simplejack.battle" "$@"

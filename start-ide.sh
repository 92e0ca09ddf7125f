#!/usr/bin/env bash
# Builds the plug-in, assembles the Eclipse 4.32 IDE from the Maven Central bundles that
# converter.target names, installs the plug-in as a folder and starts the IDE.
#   ./start-ide.sh [workspace folder]      (default: target/workspace; needs a display)
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
workspace=$(realpath -m "${1:-target/workspace}")
case "$(uname -m)" in
  aarch64|arm64) arch=aarch64; other=x86_64 ;;
  *) arch=x86_64; other=aarch64 ;;
esac
ide=$root/target/ide
plugins=$ide/plugins

mvn -B -q -DskipTests package

# The target's dependencies, and theirs, copied into plugins/ by a small POM.
rm -rf "$ide" && mkdir -p "$plugins" "$ide/configuration"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>ide</artifactId>'
  echo '<version>1</version><packaging>pom</packaging><dependencies>'
  grep -o '<dependency>.*</dependency>' converter.target | grep -v "swt.gtk.linux.$other"
  echo '</dependencies></project>'
} > "$ide/pom.xml"
# osgi.platform names the SWT fragment that the org.eclipse.swt POM asks for.
mvn -B -q -f "$ide/pom.xml" -Dosgi.platform="gtk.linux.$arch" dependency:copy-dependencies \
  -DincludeScope=runtime -DoutputDirectory="$plugins"

# One manifest header, folded into lines that the jar tool accepts.
header() { printf '%s: %s\n' "$1" "$2" | fold -w 70 | sed '1!s/^/ /'; }

# Jars without an OSGi manifest become bundles that export their packages, as converter.target
# has them wrapped; batik-css goes by the name that Eclipse requires.
for jar in "$plugins"/*.jar; do
  [ "$(unzip -p "$jar" META-INF/MANIFEST.MF | grep -c Bundle-SymbolicName)" = 0 ] || continue
  name=$(basename "$jar" .jar)
  artifact=${name%-[0-9]*}
  version=$(echo "${name##"$artifact"-}" | grep -oE '^[0-9]+(\.[0-9]+){0,2}')
  [ "$artifact" = batik-css ] && bsn=org.apache.batik.css || bsn=wrapped.$artifact
  packages=$(unzip -Z1 "$jar" | sed -n '/^META-INF\//d; s#/[^/]*\.class$##p' | sort -u | tr / . \
    | sed "s/\$/;version=\"$version\"/" | paste -sd, -)
  [ -n "$packages" ] || { rm "$jar"; continue; }
  { header Bundle-ManifestVersion 2; header Bundle-SymbolicName "$bsn"; header Bundle-Version "$version"
    header Export-Package "$packages"; header DynamicImport-Package '*'; } > "$ide/manifest"
  mkdir -p "$ide/wrap" && (cd "$ide/wrap" && rm -rf ./* && unzip -q "$jar" && rm -f META-INF/MANIFEST.MF \
    && jar --create --file "$plugins/$bsn.jar" --manifest "$ide/manifest" .)
  rm "$jar"
done

# The plug-in as a folder: the Activator reads log4j.properties from the bundle's folder.
unzip -q target/com.lorviren.converter-*-SNAPSHOT.jar -d "$plugins/com.lorviren.converter"

bundles=()
for b in "$plugins"/*; do
  case "$(basename "$b")" in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) bundles+=("reference\:file\:$b@2\:start") ;;
    org.eclipse.core.runtime-*) bundles+=("reference\:file\:$b@start") ;;
    *) bundles+=("reference\:file\:$b") ;;
  esac
done
cat > "$ide/configuration/config.ini" <<INI
osgi.framework=file\:$(ls "$plugins"/org.eclipse.osgi-*.jar)
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles.defaultStartLevel=4
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
INI

exec java -jar "$plugins"/org.eclipse.equinox.launcher-*.jar -configuration "$ide/configuration" -data "$workspace"

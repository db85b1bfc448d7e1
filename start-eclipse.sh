#!/usr/bin/env bash
# Starts a real Eclipse IDE with the plug-in, on the current display, from the bundles that the last
# build's test run resolved (target/work/configuration/config.ini). Workspace: ./workspace, or $1.
set -eu
cd "$(dirname "$0")"
ini=target/work/configuration/config.ini
[ -f $ini ] || { echo "Build first, with the README's test command." >&2; exit 1; }
mkdir -p target/ide
sed -e '/^osgi.dev=/d' -e 's/,reference\\:file\\:[^,]*-test-[^,]*\.jar//' $ini > target/ide/config.ini
launcher=$(grep -o '/[^,:]*/org.eclipse.equinox.launcher-[0-9.]*\.jar' $ini | head -1)
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -jar "$launcher" -configuration target/ide -data "${1:-workspace}" \
	-application org.eclipse.ui.ide.workbench -nosplash

#!/usr/bin/env bash
# Starts the stand-in site on site/ at localhost:8765, then opens the app's main screen under
# Robolectric and prints it. Usage: bash start.sh [query]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
java -cp target/classes site.StandInSite site 8765 &
site=$!
trap 'kill $site' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=LaunchHarness -Dlaunch.query="${1:-}"

#!/usr/bin/env bash
# For runs against the web-host stand-in (stubs/web): its own key and certificate for the outside
# host names the app's code uses (news feed, sign-up), a trust store holding that certificate, and
# a hosts file pointing those names at this machine. Run by the build before the tests; the JVM
# gets -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (pom.xml).
set -euo pipefail
out=$1
mkdir -p "$out"
if [ ! -f "$out/host.p12" ]; then
  keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=blog.example \
    -ext SAN=dns:blog.example,dns:setuphelp.vendor.example -keystore "$out/host.p12" \
    -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias host -keystore "$out/host.p12" -storepass changeit -file "$out/host.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias host -file "$out/host.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 localhost blog.example setuphelp.vendor.example" > "$out/hosts"

#!/bin/sh
# Stand-in TLS material for the stand-in server: a self-signed key pair (target/stubs/server.p12) and a trust store holding its certificate (target/stubs/trust.p12).
set -e
cd "$(dirname "$0")/.."
dir=target/stubs
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
  -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.clinic-app.example" \
  -ext "SAN=dns:api.clinic-app.example,dns:api-dev.clinic-app.example,dns:www.google.com,dns:ps.pndsn.com,dns:localhost,ip:127.0.0.1"
keytool -exportcert -rfc -keystore "$dir/server.p12" -storepass changeit -alias standin -file "$dir/server.crt"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit -alias standin -file "$dir/server.crt"

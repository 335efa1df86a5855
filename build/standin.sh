#!/usr/bin/env bash
# Settings that point the app's host names at the stand-in server on this machine: a hosts file
# naming each host as 127.0.0.1, the server's certificate for those names and a trust store with it.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/standin
mkdir -p $D
hosts=$(cat stubs/standin/hosts.txt)
for h in $hosts; do echo "127.0.0.1 $h"; done > $D/hosts
[ $D/truststore.p12 -nt stubs/standin/hosts.txt ] && exit 0
rm -f $D/standin.p12 $D/standin.cer $D/truststore.p12
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore $D/standin.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $D/standin.p12 -storepass changeit -file $D/standin.cer
keytool -importcert -noprompt -alias standin -file $D/standin.cer -storetype PKCS12 -keystore $D/truststore.p12 -storepass changeit

#!/usr/bin/env bash
# Starts the stand-in for the id service (IqidService.java) on https://127.0.0.1:443 as
# device-id.example. It makes, once, in run/: a self-signed certificate for device-id.example
# (keystore.p12), a trust store holding it (truststore.p12) and a hosts file that points the name
# at 127.0.0.1; `mvn test -Pexample` hands the last two to the JVM. Binding port 443 needs root.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
PASS=changeit
if [ ! -f run/truststore.p12 ]; then
    rm -f run/keystore.p12 run/device-id.crt
    keytool -genkeypair -alias device-id.example -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=device-id.example" -ext "SAN=dns:device-id.example" \
        -storetype PKCS12 -keystore run/keystore.p12 -storepass "$PASS" -keypass "$PASS"
    keytool -exportcert -alias device-id.example -keystore run/keystore.p12 -storepass "$PASS" \
        -file run/device-id.crt
    keytool -importcert -noprompt -alias device-id.example -file run/device-id.crt \
        -storetype PKCS12 -keystore run/truststore.p12 -storepass "$PASS"
fi
echo "127.0.0.1 device-id.example" > run/hosts
exec java IqidService.java run/keystore.p12 "$PASS"

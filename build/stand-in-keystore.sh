#!/usr/bin/env bash
# Makes the key pair that the app server stand-in (stubs/server) serves HTTPS with, for
# localhost and for the storage stand-in's host names. Tests and the launch example trust it
# through javax.net.ssl.trustStore.
set -euo pipefail
cd "$(dirname "$0")/.."
KS=target/stand-in/keystore.p12
[ -f "$KS" ] && exit 0
mkdir -p target/stand-in
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1,dns:cmt-prod-mobile-results.s3-us-west-1.amazonaws.com,dns:cmt-prod-mobile-results.s3.amazonaws.com \
  -storetype PKCS12 -keystore "$KS" -storepass standin -keypass standin

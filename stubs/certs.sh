#!/bin/sh
# Makes, in OUTDIR (e.g. target/stubs), what the https side of the stand-ins needs:
#   stubs-key.pem, stubs-cert.pem  self-signed certificate for the hosts in stubs/hosts
#                                  (give to tunein.py / mp3tunes.py as --key / --cert)
#   stubs-truststore.p12           Java truststore holding that certificate, for
#     -Djavax.net.ssl.trustStore=OUTDIR/stubs-truststore.p12
#     (password changeit, type PKCS12; neither needs to be given)
# Usage: stubs/certs.sh OUTDIR
set -eu
out=${1:?usage: $0 OUTDIR}
mkdir -p "$out"
rm -f "$out/stubs-key.pem" "$out/stubs-cert.pem" "$out/stubs-truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
  -subj "/CN=opml.radiotime.com" \
  -addext "subjectAltName=DNS:opml.radiotime.com,DNS:shop.mp3tunes.com,DNS:ws.mp3tunes.com,DNS:content.mp3tunes.com" \
  -keyout "$out/stubs-key.pem" -out "$out/stubs-cert.pem" 2>/dev/null
# certificate stored unencrypted and without MAC: the JVM reads it with or without a password
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE \
  -importcert -noprompt -alias stubs -file "$out/stubs-cert.pem" \
  -keystore "$out/stubs-truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "$out/stubs-cert.pem $out/stubs-key.pem $out/stubs-truststore.p12"

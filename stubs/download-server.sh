#!/usr/bin/env bash
# Stand-in for the shop's download server, which can't be had here: the npm package http-server
# serves FOLDER over HTTPS on 127.0.0.1 (a Range request answers 206, a missing file 404).
# Usage: stubs/download-server.sh FOLDER [PORT]   (PORT defaults to 8443)
# When missing, it makes a self-signed certificate for localhost and 127.0.0.1 and a Java trust
# store holding it (password changeit), both in target/stub-tls.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
tls=$root/target/stub-tls
if [ ! -f "$tls/truststore.jks" ]; then
  mkdir -p "$tls"
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$tls/key.pem" -out "$tls/cert.pem"
  keytool -importcert -noprompt -alias download-server -file "$tls/cert.pem" \
    -keystore "$tls/truststore.jks" -storepass changeit
fi
exec "$root/node_modules/.bin/http-server" "$1" -a 127.0.0.1 -p "${2:-8443}" -S \
  -C "$tls/cert.pem" -K "$tls/key.pem"

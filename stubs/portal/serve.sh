#!/usr/bin/env bash
# Runs a command while the portal stand-in (portal.py) serves portal.example and
# attendance.example on this machine: makes the certificate, the trust store and the hosts file
# that the test JVM is given (pom.xml), copies portal.json as the run's data, then stops the server.
set -euo pipefail
cd "$(dirname "$0")/../.."
run=target/portal
rm -rf $run && mkdir -p $run
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=portal.example \
  -addext subjectAltName=DNS:portal.example,DNS:attendance.example \
  -keyout $run/key.pem -out $run/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias portal -file $run/cert.pem -keystore $run/truststore.jks \
  -storetype JKS -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 portal.example attendance.example" > $run/hosts
cp stubs/portal/portal.json $run/portal.json
python3 stubs/portal/portal.py $run &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done
"$@"

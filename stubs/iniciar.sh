#!/usr/bin/env bash
# Starts the stand-in of the app's servers (stubs/servidor.py) on port 443 of this machine. It first
# makes, in stubs/run, the certificate with the four names, the trust store and the hosts file that
# the test JVM is given (pom.xml's argLine), so the app's https URLs reach it unchanged.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
bash parar.sh 2>/dev/null || true
nomes="downloads.example voz.example registro.example servidor-ia.example"
if [ ! -f run/confianca.p12 ]; then
  san=$(printf 'DNS:%s,' $nomes)
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=teclado-stub" \
    -addext "subjectAltName=${san%,}" -keyout run/chave.pem -out run/cert.pem 2>/dev/null
  cat run/chave.pem run/cert.pem > run/servidor.pem
  keytool -importcert -noprompt -alias stub -file run/cert.pem -keystore run/confianca.p12 \
    -storetype PKCS12 -storepass teclado >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $nomes" > run/hosts
/usr/bin/python3 servidor.py run 2>run/servidor.log &
echo $! > run/pid
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "the stand-in did not start; see stubs/run/servidor.log" >&2
exit 1

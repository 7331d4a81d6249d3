#!/usr/bin/env bash
# A self-signed certificate for the local stand-in server, for the hosts in stubs/server/hosts.
set -euo pipefail
ks=target/stubserver.p12
[ -f $ks ] && exit 0
san=$(awk '{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' stubs/server/hosts)
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore $ks -storepass changeit -dname CN=stubserver -ext "SAN=$san" >/dev/null 2>&1

#!/bin/sh
# Makes the stub server's key (target/stubserver.p12), naming every host of stubs/server/hosts; the tests' JVM trusts it.
set -e
out=target/stubserver.p12
[ "$out" -nt stubs/server/hosts ] && [ "$out" -nt stubs/server/keystore.sh ] && exit 0
mkdir -p target
rm -f "$out"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/server/hosts)
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver \
  -ext "SAN=$san" -keystore "$out" -storetype PKCS12 -storepass stubserver -keypass stubserver >/dev/null 2>&1

#!/bin/sh
# Makes the stub server's key (target/stubserver.p12), naming every host of stubs/server/hosts; the tests' JVM trusts it.
# Writes that hosts file for the tests' JVM (target/stubserver-hosts) with 127.0.0.1 turned into a loopback address
# of this checkout's own, so test runs of several checkouts on one machine each reach their own server.
set -e
mkdir -p target
n=$(pwd | cksum | cut -d' ' -f1)
sed "s/^127\.0\.0\.1\([[:space:]]\)/127.$((n / 65536 % 254 + 1)).$((n / 256 % 256)).$((n % 254 + 1))\1/" \
  stubs/server/hosts > target/stubserver-hosts
out=target/stubserver.p12
[ "$out" -nt stubs/server/hosts ] && [ "$out" -nt stubs/server/keystore.sh ] && exit 0
rm -f "$out"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/server/hosts)
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver \
  -ext "SAN=$san" -keystore "$out" -storetype PKCS12 -storepass stubserver -keypass stubserver >/dev/null 2>&1

#!/usr/bin/env bash
# Starts the program on this machine: builds the jar when missing, prepares the working folder
# run/ (ignored by git) with config/application.properties and a self-signed keystore, puts the
# stand-ins of stubs/bin first on PATH, and serves HTTPS on port 9443.
# Extra arguments go to the program, e.g. ./start.sh --ssm.mqtt.enabled=true
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=${SSM_WORK_DIR:-$here/run}
jar=$here/target/ssm-1.0.0.jar
[ -f "$jar" ] || (cd "$here" && mvn -B -q package -DskipTests)
mkdir -p "$work/config" "$work/certificate"
if [ ! -f "$work/certificate/keystore.p12" ]; then
  keytool -genkeypair -alias ssm -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$work/certificate/keystore.p12" -storepass changeit -keypass changeit
fi
if [ ! -f "$work/config/application.properties" ]; then
  cat > "$work/config/application.properties" <<PROPS
server.port=9443
server.ssl.key-store=certificate/keystore.p12
server.ssl.key-store-type=PKCS12
server.ssl.key-store-password=changeit
server.ssl.key-alias=ssm
ssm.app-manager.global-backup-directory=$work/backups
ssm.cert-manager.certPropertiesLocation=$work/certs/cert.properties
PROPS
fi
export PATH="$here/stubs/bin:$PATH"
cd "$work"
exec java -jar "$jar" "$@"

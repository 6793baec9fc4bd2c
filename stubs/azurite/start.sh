#!/bin/sh
# Starts the azurite queue emulator on 127.0.0.1:10001 in the background (unless it already
# answers) and creates the analytics queues "mocdash" and "thanalytics". The emulator knows the
# app's own account "mocdash" with azurite's well-known dev key, so tests point the app at it with
#   -Dbasicapp.analytics.queue=http://127.0.0.1:10001/mocdash
#   -Dbasicapp.analytics.key=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==
# Usage: sh stubs/azurite/start.sh   (log and pid in target/azurite/)
set -e
cd "$(dirname "$0")"
if [ ! -x node_modules/.bin/azurite-queue ]; then
    npm ci --no-audit --no-fund --loglevel=error
fi
if ! node create-queues.js --check; then
    mkdir -p ../../target/azurite
    AZURITE_ACCOUNTS="mocdash:Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==" \
    nohup node_modules/.bin/azurite-queue --queueHost 127.0.0.1 --queuePort 10001 \
        --skipApiVersionCheck --loose --inMemoryPersistence --disableTelemetry \
        < /dev/null > ../../target/azurite/azurite.log 2>&1 &
    echo $! > ../../target/azurite/azurite.pid
fi
node create-queues.js mocdash thanalytics
echo "azurite queue service on http://127.0.0.1:10001/mocdash"

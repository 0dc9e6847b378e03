#!/usr/bin/env bash
# Starts the project's private MariaDB on 127.0.0.1:${DB_PORT:-3307} (data under target/mariadb,
# lower_case_table_names=1) and (re)creates the databases named in $DB_NAMES (default: webreporter)
# from src/main/resources/db/schema.sql and data.sql. Running it twice does no harm.
set -e
cd "$(dirname "$0")"
PORT=${DB_PORT:-3307}
DIR=$PWD/target/mariadb
SOCK=$DIR/mysqld.sock
if ! command -v mariadbd >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if [ ! -d "$DIR/data/mysql" ]; then
  mkdir -p "$DIR/data"
  mariadb-install-db --datadir="$DIR/data" --auth-root-authentication-method=normal --skip-test-db > "$DIR/install.log"
fi
if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
  mariadbd --no-defaults --datadir="$DIR/data" --socket="$SOCK" --pid-file="$DIR/mysqld.pid" \
    --port="$PORT" --bind-address=127.0.0.1 --lower-case-table-names=1 --log-error="$DIR/error.log" \
    --user="$(id -un)" > "$DIR/stdout.log" 2>&1 &
  for i in $(seq 60); do mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
for db in ${DB_NAMES:-webreporter}; do
  mariadb --socket="$SOCK" -uroot -e "DROP DATABASE IF EXISTS $db; CREATE DATABASE $db"
  cat src/main/resources/db/schema.sql src/main/resources/db/data.sql | mariadb --socket="$SOCK" -uroot "$db"
done
echo "MariaDB on 127.0.0.1:$PORT, databases: ${DB_NAMES:-webreporter}"

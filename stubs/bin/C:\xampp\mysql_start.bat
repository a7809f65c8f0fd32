#!/usr/bin/env bash
# Stand-in for XAMPP's mysql_start.bat: runs Debian's MariaDB in the foreground on 127.0.0.1:3306,
# root with an empty password, on the data directory made by stubs/setup, and writes its pid file.
run=$(cd "$(dirname "$0")/../run" && pwd)
exec /usr/sbin/mariadbd --no-defaults --user=root --datadir="$run/mysql" --bind-address=127.0.0.1 --port=3306 \
    --socket="$run/mysql.sock" --pid-file="$run/mysql.pid" --log-error="$run/mysql.log"

#!/usr/bin/env bash
# Run as root: installs MariaDB from Debian's packages when missing, starts it when it is not
# running, creates the database and user that config.yml names and loads schema.sql. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")/.."

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    setsid mysqld_safe >/dev/null 2>&1 < /dev/null &
    for _ in $(seq 60); do
        mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS schema_repo;
CREATE USER IF NOT EXISTS 'schema_repo'@'localhost' IDENTIFIED BY 'schema_repo';
GRANT ALL PRIVILEGES ON schema_repo.* TO 'schema_repo'@'localhost';
SQL
mariadb schema_repo < schema.sql

#!/usr/bin/env bash
# Starts the MariaDB history database that historicoMysql writes to (port 3307, database sim, user
# root) and loads its schema. Running it again does no harm.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd-safe >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
sock=/run/mysqld/mysqld3307.sock
if ! mariadb-admin -S $sock -u root ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mariadbd-safe --port=3307 --socket=$sock >/dev/null 2>&1 &)
	for i in $(seq 60); do mariadb-admin -S $sock -u root ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -S $sock -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS sim;
ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('PASSWORD_PLACEHOLDER') OR unix_socket;
SQL
mariadb -S $sock -u root sim < src/main/resources/historico_mysql.sql

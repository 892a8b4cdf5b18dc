#!/usr/bin/env bash
# Database stand-in: Oracle Database can't be had on these machines, so a local PostgreSQL from
# Debian's packages stands in for it. This script installs PostgreSQL when it is missing, starts
# it, creates the user and database that application.properties names when they are absent, and
# applies src/main/sql/sys_translation.sql when the table is absent. It can run again without harm.
set -euo pipefail
cd "$(dirname "$0")/.."

prop() { sed -n "s/^$1=//p" application.properties; }
user=$(prop appUser)
pwd=$(prop appPwd)
db=$(prop jdbcUrl | sed -e 's|^.*/||' -e 's|?.*$||')

if ! command -v pg_lsclusters >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r ver cluster port status _ < <(pg_lsclusters -h | head -1)
[ "$status" = online ] || pg_ctlcluster "$ver" "$cluster" start

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v u="$user" -v p="$pwd" -v d="$db" <<'SQL'
select format('create role %I login password %L', :'u', :'p')
  where not exists (select 1 from pg_roles where rolname = :'u') \gexec
select format('create database %I owner %I', :'d', :'u')
  where not exists (select 1 from pg_database where datname = :'d') \gexec
SQL

export PGPASSWORD="$pwd"
if [ "$(psql -h localhost -p "$port" -U "$user" -d "$db" -tAc "select to_regclass('sys_translation') is null")" = t ]; then
  psql -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U "$user" -d "$db" -f src/main/sql/sys_translation.sql
fi
echo "PostgreSQL stand-in ready: database $db, user $user, port $port"

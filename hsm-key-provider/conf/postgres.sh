#!/usr/bin/env bash
# Starts the PostgreSQL metastore of HSMKeyProvider on this machine: cluster "ckms" on port 27606,
# trusting local connections, owned by user keytrustee, with the databases given (default: ckms).
# Run as root; Debian's postgresql package must be installed.
set -euo pipefail
version=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$version *ckms "; then
  pg_createcluster "$version" ckms -p 27606 -- --auth=trust >/dev/null
fi
pg_ctlcluster "$version" ckms status >/dev/null || pg_ctlcluster "$version" ckms start
psql_do() { su postgres -c "psql -p 27606 -tAc \"$1\""; }
[ "$(psql_do "select 1 from pg_roles where rolname = 'keytrustee'")" = 1 ] || su postgres -c "createuser -p 27606 keytrustee"
for db in "${@:-ckms}"; do
  [ "$(psql_do "select 1 from pg_database where datname = '$db'")" = 1 ] || su postgres -c "createdb -p 27606 -O keytrustee $db"
done

-- Run by V7_82_0_1 (statements end with the at sign): makes the legacy permission tables read-only,
-- so that nodes still on the old version cannot change data the migration has already copied.
CREATE OR REPLACE FUNCTION access_legacy_permissions_lock() RETURNS trigger AS $$
BEGIN
    RAISE EXCEPTION '% is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1', TG_TABLE_NAME;
END;
$$ LANGUAGE plpgsql
@
DROP TRIGGER IF EXISTS access_perm_lock ON access_permissions
@
CREATE TRIGGER access_perm_lock BEFORE INSERT OR UPDATE OR DELETE ON access_permissions
    FOR EACH STATEMENT EXECUTE PROCEDURE access_legacy_permissions_lock()
@
DROP TRIGGER IF EXISTS access_perm_action_lock ON access_permission_action
@
CREATE TRIGGER access_perm_action_lock BEFORE INSERT OR UPDATE OR DELETE ON access_permission_action
    FOR EACH STATEMENT EXECUTE PROCEDURE access_legacy_permissions_lock()
@
DROP TRIGGER IF EXISTS access_perm_cdata_lock ON access_permissions_custom_data
@
CREATE TRIGGER access_perm_cdata_lock BEFORE INSERT OR UPDATE OR DELETE ON access_permissions_custom_data
    FOR EACH STATEMENT EXECUTE PROCEDURE access_legacy_permissions_lock()
@

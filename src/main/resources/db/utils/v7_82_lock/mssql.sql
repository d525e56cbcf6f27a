-- Run by V7_82_0_1 (statements end with the at sign): makes the legacy permission tables read-only,
-- so that nodes still on the old version cannot change data the migration has already copied.
DROP TRIGGER IF EXISTS access_perm_lock
@
CREATE TRIGGER access_perm_lock ON access_permissions INSTEAD OF INSERT, UPDATE, DELETE AS
BEGIN
    RAISERROR ('access_permissions is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1', 16, 1);
END
@
DROP TRIGGER IF EXISTS access_perm_action_lock
@
CREATE TRIGGER access_perm_action_lock ON access_permission_action INSTEAD OF INSERT, UPDATE, DELETE AS
BEGIN
    RAISERROR ('access_permission_action is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1', 16, 1);
END
@
DROP TRIGGER IF EXISTS access_perm_cdata_lock
@
CREATE TRIGGER access_perm_cdata_lock ON access_permissions_custom_data INSTEAD OF INSERT, UPDATE, DELETE AS
BEGIN
    RAISERROR ('access_permissions_custom_data is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1', 16, 1);
END
@

-- Run by V7_82_0_1 (statements end with the at sign): makes the legacy permission tables read-only,
-- so that nodes still on the old version cannot change data the migration has already copied.
CREATE OR REPLACE TRIGGER access_perm_lock
    BEFORE INSERT OR UPDATE OR DELETE ON access_permissions
BEGIN
    RAISE_APPLICATION_ERROR(-20001, 'access_permissions is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1');
END;
@
CREATE OR REPLACE TRIGGER access_perm_action_lock
    BEFORE INSERT OR UPDATE OR DELETE ON access_permission_action
BEGIN
    RAISE_APPLICATION_ERROR(-20001, 'access_permission_action is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1');
END;
@
CREATE OR REPLACE TRIGGER access_perm_cdata_lock
    BEFORE INSERT OR UPDATE OR DELETE ON access_permissions_custom_data
BEGIN
    RAISE_APPLICATION_ERROR(-20001, 'access_permissions_custom_data is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1');
END;
@

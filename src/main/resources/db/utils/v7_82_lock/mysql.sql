-- Run by V7_82_0_1 (statements end with the at sign): makes the legacy permission tables read-only,
-- so that nodes still on the old version cannot change data the migration has already copied.
DROP TRIGGER IF EXISTS access_perm_lock_ins
@
CREATE TRIGGER access_perm_lock_ins BEFORE INSERT ON access_permissions FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_lock_upd
@
CREATE TRIGGER access_perm_lock_upd BEFORE UPDATE ON access_permissions FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_lock_del
@
CREATE TRIGGER access_perm_lock_del BEFORE DELETE ON access_permissions FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_action_lock_ins
@
CREATE TRIGGER access_perm_action_lock_ins BEFORE INSERT ON access_permission_action FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permission_action is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_action_lock_upd
@
CREATE TRIGGER access_perm_action_lock_upd BEFORE UPDATE ON access_permission_action FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permission_action is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_action_lock_del
@
CREATE TRIGGER access_perm_action_lock_del BEFORE DELETE ON access_permission_action FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permission_action is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_cdata_lock_ins
@
CREATE TRIGGER access_perm_cdata_lock_ins BEFORE INSERT ON access_permissions_custom_data FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions_custom_data is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_cdata_lock_upd
@
CREATE TRIGGER access_perm_cdata_lock_upd BEFORE UPDATE ON access_permissions_custom_data FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions_custom_data is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@
DROP TRIGGER IF EXISTS access_perm_cdata_lock_del
@
CREATE TRIGGER access_perm_cdata_lock_del BEFORE DELETE ON access_permissions_custom_data FOR EACH ROW
    SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'access_permissions_custom_data is read-only: legacy permissions moved to permissions V2 in migration 7.82.0.1'
@

-- Brings access_users, as recreated by V3_0, to the columns AccessUsersDao uses: the profile,
-- realm, status and login columns are added, last_modified becomes modified, the unused role
-- column goes, the password may be empty (external realms) and usernames may be 255 long.

ALTER TABLE access_users ADD (firstname VARCHAR2(255));
ALTER TABLE access_users ADD (lastname VARCHAR2(255));
ALTER TABLE access_users ADD (email VARCHAR2(255));
ALTER TABLE access_users ADD (realm VARCHAR2(255));
ALTER TABLE access_users ADD (status VARCHAR2(32));
ALTER TABLE access_users ADD (last_login_time NUMBER(19, 0) DEFAULT 0);
ALTER TABLE access_users ADD (last_login_ip VARCHAR2(64));
ALTER TABLE access_users ADD (modified NUMBER(19, 0) DEFAULT 0);
ALTER TABLE access_users ADD (failed_attempts NUMBER(19, 0) DEFAULT 0);
ALTER TABLE access_users ADD (status_last_modified NUMBER(19, 0) DEFAULT 0);
ALTER TABLE access_users ADD (password_last_modified NUMBER(19, 0) DEFAULT 0);
UPDATE access_users SET modified = last_modified, realm = 'internal', status = 'ENABLED';
ALTER TABLE access_users DROP COLUMN role;
ALTER TABLE access_users DROP COLUMN last_modified;
ALTER TABLE access_users MODIFY (password NULL);
ALTER TABLE access_users MODIFY (username VARCHAR2(255));
CREATE INDEX access_users_email_idx ON access_users (email);

-- Brings access_users, as recreated by V3_0, to the columns AccessUsersDao uses: the profile,
-- realm, status and login columns are added, last_modified becomes modified, the unused role
-- column goes, the password may be empty (external realms) and usernames may be 255 long.

ALTER TABLE access_users ADD COLUMN firstname VARCHAR(255);
ALTER TABLE access_users ADD COLUMN lastname VARCHAR(255);
ALTER TABLE access_users ADD COLUMN email VARCHAR(255);
ALTER TABLE access_users ADD COLUMN realm VARCHAR(255);
ALTER TABLE access_users ADD COLUMN status VARCHAR(32);
ALTER TABLE access_users ADD COLUMN last_login_time BIGINT DEFAULT 0;
ALTER TABLE access_users ADD COLUMN last_login_ip VARCHAR(64);
ALTER TABLE access_users ADD COLUMN modified BIGINT DEFAULT 0;
ALTER TABLE access_users ADD COLUMN failed_attempts BIGINT DEFAULT 0;
ALTER TABLE access_users ADD COLUMN status_last_modified BIGINT DEFAULT 0;
ALTER TABLE access_users ADD COLUMN password_last_modified BIGINT DEFAULT 0;
UPDATE access_users SET modified = last_modified, realm = 'internal', status = 'ENABLED';
ALTER TABLE access_users DROP COLUMN role;
ALTER TABLE access_users DROP COLUMN last_modified;
ALTER TABLE access_users MODIFY password VARCHAR(128) NULL;
ALTER TABLE access_users MODIFY username VARCHAR(255) NOT NULL;
CREATE INDEX access_users_email_idx ON access_users (email);

-- Initial schema (version 1.1) for MySQL and MariaDB.
-- Later steps: V3_0 (Java) recreates access_users and creates access_unique_ids, V3_0_1 (SQL)
-- completes access_users, V3_16 (Java) adds the username and token_type columns of access_tokens,
-- V4_15_1 (SQL) adds access_platform_config.is_secret, V7_29 (Java) keys access_db_check,
-- V7_108_0 (Java) widens access_projects.description and V7_1134 (Java) makes project names unique.

CREATE TABLE access_users (
  user_id       BIGINT NOT NULL,
  username      VARCHAR(64) NOT NULL,
  password      VARCHAR(128) NOT NULL,
  role          VARCHAR(16) NOT NULL,
  allowed_ips   VARCHAR(255),
  created       BIGINT NOT NULL,
  last_modified BIGINT NOT NULL,
  PRIMARY KEY (user_id)
);

CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);

CREATE TABLE access_groups (
  group_id         BIGINT NOT NULL,
  group_name       VARCHAR(255) NOT NULL,
  description      VARCHAR(1024),
  auto_join        SMALLINT DEFAULT 0,
  realm            VARCHAR(255),
  realm_attributes VARCHAR(4000),
  created          BIGINT NOT NULL,
  modified         BIGINT NOT NULL,
  lowercase_name   VARCHAR(255),
  external_id      VARCHAR(255),
  PRIMARY KEY (group_id)
);

CREATE UNIQUE INDEX access_groups_name_idx ON access_groups (group_name);

CREATE INDEX access_groups_lname_idx ON access_groups (lowercase_name);

CREATE TABLE access_users_groups (
  user_id  BIGINT NOT NULL,
  group_id BIGINT NOT NULL,
  realm    VARCHAR(255),
  PRIMARY KEY (user_id, group_id)
);

CREATE INDEX access_users_groups_gid_idx ON access_users_groups (group_id);

CREATE TABLE access_users_custom_data (
  user_id            BIGINT NOT NULL,
  prop_key           VARCHAR(255) NOT NULL,
  prop_value         VARCHAR(4000),
  prop_sensitive     SMALLINT DEFAULT 0,
  prop_cluster_local SMALLINT DEFAULT 0,
  PRIMARY KEY (user_id, prop_key)
);

CREATE INDEX access_users_cd_key_idx ON access_users_custom_data (prop_key);

CREATE TABLE access_groups_custom_data (
  group_id           BIGINT NOT NULL,
  prop_key           VARCHAR(255) NOT NULL,
  prop_value         VARCHAR(4000),
  prop_sensitive     SMALLINT DEFAULT 0,
  prop_cluster_local SMALLINT DEFAULT 0,
  PRIMARY KEY (group_id, prop_key)
);

CREATE INDEX access_groups_cd_key_idx ON access_groups_custom_data (prop_key);

CREATE TABLE access_environments_custom_data (
  environment_id     BIGINT NOT NULL,
  prop_key           VARCHAR(255) NOT NULL,
  prop_value         VARCHAR(4000),
  prop_sensitive     SMALLINT DEFAULT 0,
  prop_cluster_local SMALLINT DEFAULT 0,
  PRIMARY KEY (environment_id, prop_key)
);

CREATE INDEX access_envs_cd_key_idx ON access_environments_custom_data (prop_key);

CREATE TABLE access_tokens (
  token_id         VARCHAR(64) NOT NULL,
  subject          VARCHAR(255) NOT NULL,
  owner            VARCHAR(255),
  created          BIGINT NOT NULL,
  expiry           BIGINT DEFAULT 0,
  refresh_token    VARCHAR(255),
  scope            VARCHAR(4000),
  description      VARCHAR(1024),
  payload          LONGTEXT,
  hashed_reference VARCHAR(255),
  project_key      VARCHAR(64),
  last_used        BIGINT DEFAULT 0,
  PRIMARY KEY (token_id)
);

CREATE INDEX access_tokens_subject_idx ON access_tokens (subject);

CREATE INDEX access_tokens_refresh_idx ON access_tokens (refresh_token);

CREATE INDEX access_tokens_hashed_ref_idx ON access_tokens (hashed_reference);

CREATE TABLE access_permissions (
  perm_id            BIGINT NOT NULL,
  perm_name          VARCHAR(255) NOT NULL,
  display_name       VARCHAR(255),
  service_id         VARCHAR(255),
  resource_type      VARCHAR(64),
  created            BIGINT NOT NULL,
  modified           BIGINT NOT NULL,
  lower_display_name VARCHAR(255),
  PRIMARY KEY (perm_id)
);

CREATE UNIQUE INDEX access_perm_name_idx ON access_permissions (perm_name);

CREATE UNIQUE INDEX access_perm_disp_name_constr ON access_permissions (display_name, resource_type);

CREATE TABLE access_permission_action (
  action_id BIGINT NOT NULL,
  perm_id   BIGINT NOT NULL,
  user_id   BIGINT,
  group_id  BIGINT,
  action    VARCHAR(32) NOT NULL,
  PRIMARY KEY (action_id)
);

CREATE INDEX access_perm_act_perm_id_idx ON access_permission_action (perm_id);

CREATE INDEX access_perm_act_user_id_idx ON access_permission_action (user_id);

CREATE INDEX access_perm_act_group_id_idx ON access_permission_action (group_id);

CREATE TABLE access_permissions_custom_data (
  perm_id BIGINT NOT NULL,
  data    LONGBLOB,
  PRIMARY KEY (perm_id)
);

CREATE TABLE access_permissions_v2 (
  perm_id         BIGINT NOT NULL,
  name            VARCHAR(255) NOT NULL,
  created         BIGINT NOT NULL,
  modified        BIGINT NOT NULL,
  created_by      VARCHAR(255),
  modified_by     VARCHAR(255),
  lower_name      VARCHAR(255),
  realm           VARCHAR(255),
  description     VARCHAR(1024),
  permission_type VARCHAR(32) DEFAULT 'PUBLIC',
  PRIMARY KEY (perm_id)
);

CREATE UNIQUE INDEX access_perm_v2_name_idx ON access_permissions_v2 (name);

CREATE INDEX access_perm_v2_lname_idx ON access_permissions_v2 (lower_name);

CREATE TABLE access_permissions_targets_v2 (
  target_id             BIGINT NOT NULL,
  perm_id               BIGINT NOT NULL,
  resource_type         VARCHAR(64) NOT NULL,
  target_name           VARCHAR(255),
  is_target_ant_pattern SMALLINT DEFAULT 0,
  include_patterns      LONGBLOB,
  exclude_patterns      LONGBLOB,
  include_attributes    LONGBLOB,
  exclude_attributes    LONGBLOB,
  PRIMARY KEY (target_id)
);

CREATE INDEX access_perm_tgt_perm_id_idx ON access_permissions_targets_v2 (perm_id);

CREATE INDEX access_perm_tgt_type_name_idx ON access_permissions_targets_v2 (resource_type, target_name);

CREATE TABLE access_permissions_actions_v2 (
  action_id     BIGINT NOT NULL,
  perm_id       BIGINT NOT NULL,
  resource_type VARCHAR(64) NOT NULL,
  user_id       BIGINT,
  group_id      BIGINT,
  actions       BIGINT NOT NULL,
  PRIMARY KEY (action_id)
);

CREATE INDEX access_perm_act2_perm_id_idx ON access_permissions_actions_v2 (perm_id);

CREATE INDEX access_perm_act2_user_id_idx ON access_permissions_actions_v2 (user_id);

CREATE INDEX access_perm_act2_group_id_idx ON access_permissions_actions_v2 (group_id);

CREATE TABLE access_permission_names_mapper (
  name_v2            VARCHAR(255) NOT NULL,
  resource_type_v2   VARCHAR(64) NOT NULL,
  name_identifier_v1 VARCHAR(255) NOT NULL
);

CREATE INDEX access_perm_mapper_v2_idx ON access_permission_names_mapper (name_v2, resource_type_v2);

CREATE INDEX access_perm_mapper_v1_idx ON access_permission_names_mapper (name_identifier_v1);

CREATE TABLE access_permissions_v2_ref (
  v1_id   BIGINT NOT NULL,
  v2_name VARCHAR(255) NOT NULL
);

CREATE INDEX access_perm_v2_ref_v1_idx ON access_permissions_v2_ref (v1_id);

CREATE INDEX access_perm_v2_ref_v2_idx ON access_permissions_v2_ref (v2_name);

CREATE TABLE access_configs (
  config_name VARCHAR(255) NOT NULL,
  modified    BIGINT NOT NULL,
  data        LONGBLOB NOT NULL,
  PRIMARY KEY (config_name)
);

CREATE TABLE access_configs_history (
  id                  BIGINT NOT NULL,
  config_name         VARCHAR(255) NOT NULL,
  origin_user         VARCHAR(255),
  origin_user_ip      VARCHAR(64),
  logged_in_principal VARCHAR(255),
  trace_id            VARCHAR(255),
  created             BIGINT,
  data                LONGBLOB,
  PRIMARY KEY (id)
);

CREATE INDEX access_configs_hist_name_idx ON access_configs_history (config_name);

CREATE TABLE access_platform_config (
  config_key    VARCHAR(255) NOT NULL,
  revision      BIGINT NOT NULL,
  created       BIGINT,
  modified      BIGINT,
  configuration LONGBLOB,
  PRIMARY KEY (config_key)
);

CREATE TABLE access_servers (
  server_id              VARCHAR(255) NOT NULL,
  created                BIGINT NOT NULL,
  modified               BIGINT NOT NULL,
  server_name            VARCHAR(255) NOT NULL,
  version                VARCHAR(64),
  prvkey_fingerprint     VARCHAR(255),
  prv_ca_key_fingerprint VARCHAR(255),
  prvkey_last_modified   BIGINT,
  last_heartbeat         BIGINT,
  PRIMARY KEY (server_id)
);

CREATE TABLE access_nodes (
  node_id    VARCHAR(255) NOT NULL,
  service_id VARCHAR(255) NOT NULL,
  token_id   VARCHAR(64),
  version    VARCHAR(64),
  revision   VARCHAR(64),
  created    BIGINT,
  PRIMARY KEY (node_id, service_id)
);

CREATE TABLE access_topology (
  endpoint_id          BIGINT NOT NULL,
  service_id           VARCHAR(255) NOT NULL,
  node_id              VARCHAR(255) NOT NULL,
  router_id            VARCHAR(255) NOT NULL,
  created              BIGINT NOT NULL,
  ip                   VARCHAR(64) NOT NULL,
  port                 INTEGER NOT NULL,
  is_secure            SMALLINT DEFAULT 0,
  paths                VARCHAR(4000) NOT NULL,
  state                VARCHAR(32) NOT NULL,
  last_updated         BIGINT NOT NULL,
  availability_zone_id VARCHAR(255),
  PRIMARY KEY (endpoint_id)
);

CREATE INDEX access_topology_srv_node_idx ON access_topology (service_id, node_id);

CREATE TABLE access_federation_log (
  log_id              BIGINT NOT NULL,
  created             BIGINT NOT NULL,
  message_type        VARCHAR(64),
  message_change_type VARCHAR(64),
  message_time        BIGINT,
  message_data        LONGBLOB,
  PRIMARY KEY (log_id)
);

CREATE INDEX access_federation_log_c_idx ON access_federation_log (created);

CREATE TABLE access_federation_servers (
  server_name  VARCHAR(255) NOT NULL,
  last_success BIGINT,
  PRIMARY KEY (server_name)
);

CREATE TABLE access_distributed_lock (
  lock_name VARCHAR(255) NOT NULL,
  owner     VARCHAR(255) NOT NULL,
  modified  BIGINT NOT NULL,
  PRIMARY KEY (lock_name)
);

CREATE TABLE access_emails_log (
  email     VARCHAR(255) NOT NULL,
  last_sent BIGINT NOT NULL
);

CREATE INDEX access_emails_log_email_idx ON access_emails_log (email);

CREATE TABLE access_master_key_status (
  id             INTEGER NOT NULL,
  status         VARCHAR(32) NOT NULL,
  set_by_node_id VARCHAR(255),
  kid            VARCHAR(255) NOT NULL,
  expires        BIGINT,
  PRIMARY KEY (id)
);

CREATE TABLE access_db_check (
  username      VARCHAR(64) NOT NULL,
  sorting_order INTEGER
);

CREATE TABLE access_tasks (
  task_name            VARCHAR(100) NOT NULL,
  task_instance        VARCHAR(100) NOT NULL,
  task_data            LONGBLOB,
  execution_time       BIGINT NOT NULL,
  picked               BOOLEAN NOT NULL,
  picked_by            VARCHAR(50),
  last_success         BIGINT,
  last_failure         BIGINT,
  consecutive_failures INTEGER,
  last_heartbeat       BIGINT,
  version              BIGINT NOT NULL,
  priority             INTEGER,
  PRIMARY KEY (task_name, task_instance)
);

CREATE INDEX access_tasks_exec_time_idx ON access_tasks (execution_time);

CREATE INDEX access_tasks_last_hb_idx ON access_tasks (last_heartbeat);

CREATE TABLE access_projects (
  id                         BIGINT NOT NULL,
  project_key                VARCHAR(64) NOT NULL,
  name                       VARCHAR(255) NOT NULL,
  description                VARCHAR(255),
  created                    BIGINT,
  modified                   BIGINT,
  storage_bytes              BIGINT DEFAULT -1,
  storage_soft_limit         SMALLINT DEFAULT 0,
  storage_email_notification SMALLINT,
  predefined                 SMALLINT DEFAULT 0,
  PRIMARY KEY (id)
);

CREATE UNIQUE INDEX access_projects_key_idx ON access_projects (project_key);

CREATE TABLE access_environments (
  id              BIGINT NOT NULL,
  environment_key VARCHAR(255) NOT NULL,
  name            VARCHAR(255) NOT NULL,
  description     VARCHAR(1024),
  created         BIGINT,
  modified        BIGINT,
  predefined      SMALLINT DEFAULT 0,
  ordinal         INTEGER DEFAULT 0,
  project_id      BIGINT,
  category        VARCHAR(64),
  PRIMARY KEY (id)
);

CREATE INDEX access_environments_prj_idx ON access_environments (project_id);

CREATE INDEX access_environments_key_idx ON access_environments (environment_key);

CREATE TABLE access_roles (
  id              BIGINT NOT NULL,
  role_key        VARCHAR(255),
  name            VARCHAR(255) NOT NULL,
  description     VARCHAR(1024),
  created         BIGINT,
  modified        BIGINT,
  actions         BIGINT DEFAULT 0,
  bit_set_actions VARCHAR(1024),
  predefined      SMALLINT DEFAULT 0,
  project_id      BIGINT,
  PRIMARY KEY (id)
);

CREATE INDEX access_roles_project_idx ON access_roles (project_id);

CREATE INDEX access_roles_name_idx ON access_roles (name);

CREATE TABLE access_role_environment_actions (
  role_id         BIGINT NOT NULL,
  environment_id  BIGINT NOT NULL,
  actions         BIGINT DEFAULT 0,
  bit_set_actions VARCHAR(1024),
  PRIMARY KEY (role_id, environment_id)
);

CREATE INDEX access_role_env_act_env_idx ON access_role_environment_actions (environment_id);

CREATE TABLE access_project_users (
  project_id BIGINT NOT NULL,
  user_id    BIGINT NOT NULL,
  role_id    BIGINT NOT NULL,
  PRIMARY KEY (project_id, user_id, role_id)
);

CREATE INDEX access_project_users_uid_idx ON access_project_users (user_id);

CREATE INDEX access_project_users_rid_idx ON access_project_users (role_id);

CREATE TABLE access_project_groups (
  project_id BIGINT NOT NULL,
  group_id   BIGINT NOT NULL,
  role_id    BIGINT NOT NULL,
  PRIMARY KEY (project_id, group_id, role_id)
);

CREATE INDEX access_project_groups_gid_idx ON access_project_groups (group_id);

CREATE INDEX access_project_groups_rid_idx ON access_project_groups (role_id);

CREATE TABLE access_project_resources (
  id              BIGINT NOT NULL,
  type            VARCHAR(64) NOT NULL,
  name            VARCHAR(255) NOT NULL,
  project_id      BIGINT NOT NULL,
  auto_share      SMALLINT DEFAULT 0,
  read_only_share SMALLINT DEFAULT 0,
  created         BIGINT,
  modified        BIGINT,
  PRIMARY KEY (id)
);

CREATE INDEX access_project_res_prj_idx ON access_project_resources (project_id);

CREATE INDEX access_project_res_type_idx ON access_project_resources (type, name);

CREATE TABLE access_project_shared_resources (
  resource_id BIGINT NOT NULL,
  project_id  BIGINT NOT NULL,
  PRIMARY KEY (resource_id, project_id)
);

CREATE INDEX access_project_shr_prj_idx ON access_project_shared_resources (project_id);

CREATE TABLE access_project_resource_environments (
  resource_id    BIGINT NOT NULL,
  environment_id BIGINT NOT NULL,
  PRIMARY KEY (resource_id, environment_id)
);

CREATE INDEX access_project_res_env_env_idx ON access_project_resource_environments (environment_id);

CREATE TABLE access_lifecycles (
  id         BIGINT NOT NULL,
  project_id BIGINT NOT NULL,
  created    BIGINT,
  modified   BIGINT,
  PRIMARY KEY (id)
);

CREATE INDEX access_lifecycles_prj_idx ON access_lifecycles (project_id);

CREATE TABLE access_lifecycle_stages (
  id           BIGINT NOT NULL,
  lifecycle_id BIGINT NOT NULL,
  stage_id     BIGINT NOT NULL,
  ordinal      INTEGER DEFAULT 0,
  created      BIGINT,
  modified     BIGINT,
  PRIMARY KEY (id)
);

CREATE INDEX access_lifecycle_stages_lc_idx ON access_lifecycle_stages (lifecycle_id);

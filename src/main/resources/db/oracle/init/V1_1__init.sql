-- Initial schema (version 1.1) for Oracle (12.2 or later: some table names are longer than 30 characters).
-- Later steps: V3_0 (Java) recreates access_users and creates access_unique_ids, V3_0_1 (SQL)
-- completes access_users, V3_16 (Java) adds the username and token_type columns of access_tokens,
-- V4_15_1 (SQL) adds access_platform_config.is_secret, V7_29 (Java) keys access_db_check,
-- V7_108_0 (Java) widens access_projects.description and V7_1134 (Java) makes project names unique.

CREATE TABLE access_users (
  user_id       NUMBER(19, 0) NOT NULL,
  username      VARCHAR2(64) NOT NULL,
  password      VARCHAR2(128) NOT NULL,
  role          VARCHAR2(16) NOT NULL,
  allowed_ips   VARCHAR2(255),
  created       NUMBER(19, 0) NOT NULL,
  last_modified NUMBER(19, 0) NOT NULL,
  CONSTRAINT access_users_pk PRIMARY KEY (user_id)
);

CREATE UNIQUE INDEX access_users_username_idx ON access_users (username);

CREATE TABLE access_groups (
  group_id         NUMBER(19, 0) NOT NULL,
  group_name       VARCHAR2(255) NOT NULL,
  description      VARCHAR2(1024),
  auto_join        NUMBER(1, 0) DEFAULT 0,
  realm            VARCHAR2(255),
  realm_attributes VARCHAR2(4000),
  created          NUMBER(19, 0) NOT NULL,
  modified         NUMBER(19, 0) NOT NULL,
  lowercase_name   VARCHAR2(255),
  external_id      VARCHAR2(255),
  CONSTRAINT access_groups_pk PRIMARY KEY (group_id)
);

CREATE UNIQUE INDEX access_groups_name_idx ON access_groups (group_name);

CREATE INDEX access_groups_lname_idx ON access_groups (lowercase_name);

CREATE TABLE access_users_groups (
  user_id  NUMBER(19, 0) NOT NULL,
  group_id NUMBER(19, 0) NOT NULL,
  realm    VARCHAR2(255),
  CONSTRAINT access_users_groups_pk PRIMARY KEY (user_id, group_id)
);

CREATE INDEX access_users_groups_gid_idx ON access_users_groups (group_id);

CREATE TABLE access_users_custom_data (
  user_id            NUMBER(19, 0) NOT NULL,
  prop_key           VARCHAR2(255) NOT NULL,
  prop_value         VARCHAR2(4000),
  prop_sensitive     NUMBER(1, 0) DEFAULT 0,
  prop_cluster_local NUMBER(1, 0) DEFAULT 0,
  CONSTRAINT access_users_custom_data_pk PRIMARY KEY (user_id, prop_key)
);

CREATE INDEX access_users_cd_key_idx ON access_users_custom_data (prop_key);

CREATE TABLE access_groups_custom_data (
  group_id           NUMBER(19, 0) NOT NULL,
  prop_key           VARCHAR2(255) NOT NULL,
  prop_value         VARCHAR2(4000),
  prop_sensitive     NUMBER(1, 0) DEFAULT 0,
  prop_cluster_local NUMBER(1, 0) DEFAULT 0,
  CONSTRAINT access_groups_custom_data_pk PRIMARY KEY (group_id, prop_key)
);

CREATE INDEX access_groups_cd_key_idx ON access_groups_custom_data (prop_key);

CREATE TABLE access_environments_custom_data (
  environment_id     NUMBER(19, 0) NOT NULL,
  prop_key           VARCHAR2(255) NOT NULL,
  prop_value         VARCHAR2(4000),
  prop_sensitive     NUMBER(1, 0) DEFAULT 0,
  prop_cluster_local NUMBER(1, 0) DEFAULT 0,
  CONSTRAINT acc_environments_custom_dat_pk PRIMARY KEY (environment_id, prop_key)
);

CREATE INDEX access_envs_cd_key_idx ON access_environments_custom_data (prop_key);

CREATE TABLE access_tokens (
  token_id         VARCHAR2(64) NOT NULL,
  subject          VARCHAR2(255) NOT NULL,
  owner            VARCHAR2(255),
  created          NUMBER(19, 0) NOT NULL,
  expiry           NUMBER(19, 0) DEFAULT 0,
  refresh_token    VARCHAR2(255),
  scope            VARCHAR2(4000),
  description      VARCHAR2(1024),
  payload          CLOB,
  hashed_reference VARCHAR2(255),
  project_key      VARCHAR2(64),
  last_used        NUMBER(19, 0) DEFAULT 0,
  CONSTRAINT access_tokens_pk PRIMARY KEY (token_id)
);

CREATE INDEX access_tokens_subject_idx ON access_tokens (subject);

CREATE INDEX access_tokens_refresh_idx ON access_tokens (refresh_token);

CREATE INDEX access_tokens_hashed_ref_idx ON access_tokens (hashed_reference);

CREATE TABLE access_permissions (
  perm_id            NUMBER(19, 0) NOT NULL,
  perm_name          VARCHAR2(255) NOT NULL,
  display_name       VARCHAR2(255),
  service_id         VARCHAR2(255),
  resource_type      VARCHAR2(64),
  created            NUMBER(19, 0) NOT NULL,
  modified           NUMBER(19, 0) NOT NULL,
  lower_display_name VARCHAR2(255),
  CONSTRAINT access_permissions_pk PRIMARY KEY (perm_id)
);

CREATE UNIQUE INDEX access_perm_name_idx ON access_permissions (perm_name);

CREATE UNIQUE INDEX access_perm_disp_name_constr ON access_permissions (display_name, resource_type);

CREATE TABLE access_permission_action (
  action_id NUMBER(19, 0) NOT NULL,
  perm_id   NUMBER(19, 0) NOT NULL,
  user_id   NUMBER(19, 0),
  group_id  NUMBER(19, 0),
  action    VARCHAR2(32) NOT NULL,
  CONSTRAINT access_permission_action_pk PRIMARY KEY (action_id)
);

CREATE INDEX access_perm_act_perm_id_idx ON access_permission_action (perm_id);

CREATE INDEX access_perm_act_user_id_idx ON access_permission_action (user_id);

CREATE INDEX access_perm_act_group_id_idx ON access_permission_action (group_id);

CREATE TABLE access_permissions_custom_data (
  perm_id NUMBER(19, 0) NOT NULL,
  data    BLOB,
  CONSTRAINT acc_permissions_custom_data_pk PRIMARY KEY (perm_id)
);

CREATE TABLE access_permissions_v2 (
  perm_id         NUMBER(19, 0) NOT NULL,
  name            VARCHAR2(255) NOT NULL,
  created         NUMBER(19, 0) NOT NULL,
  modified        NUMBER(19, 0) NOT NULL,
  created_by      VARCHAR2(255),
  modified_by     VARCHAR2(255),
  lower_name      VARCHAR2(255),
  realm           VARCHAR2(255),
  description     VARCHAR2(1024),
  permission_type VARCHAR2(32) DEFAULT 'PUBLIC',
  CONSTRAINT access_permissions_v2_pk PRIMARY KEY (perm_id)
);

CREATE UNIQUE INDEX access_perm_v2_name_idx ON access_permissions_v2 (name);

CREATE INDEX access_perm_v2_lname_idx ON access_permissions_v2 (lower_name);

CREATE TABLE access_permissions_targets_v2 (
  target_id             NUMBER(19, 0) NOT NULL,
  perm_id               NUMBER(19, 0) NOT NULL,
  resource_type         VARCHAR2(64) NOT NULL,
  target_name           VARCHAR2(255),
  is_target_ant_pattern NUMBER(1, 0) DEFAULT 0,
  include_patterns      BLOB,
  exclude_patterns      BLOB,
  include_attributes    BLOB,
  exclude_attributes    BLOB,
  CONSTRAINT acc_permissions_targets_v2_pk PRIMARY KEY (target_id)
);

CREATE INDEX access_perm_tgt_perm_id_idx ON access_permissions_targets_v2 (perm_id);

CREATE INDEX access_perm_tgt_type_name_idx ON access_permissions_targets_v2 (resource_type, target_name);

CREATE TABLE access_permissions_actions_v2 (
  action_id     NUMBER(19, 0) NOT NULL,
  perm_id       NUMBER(19, 0) NOT NULL,
  resource_type VARCHAR2(64) NOT NULL,
  user_id       NUMBER(19, 0),
  group_id      NUMBER(19, 0),
  actions       NUMBER(19, 0) NOT NULL,
  CONSTRAINT acc_permissions_actions_v2_pk PRIMARY KEY (action_id)
);

CREATE INDEX access_perm_act2_perm_id_idx ON access_permissions_actions_v2 (perm_id);

CREATE INDEX access_perm_act2_user_id_idx ON access_permissions_actions_v2 (user_id);

CREATE INDEX access_perm_act2_group_id_idx ON access_permissions_actions_v2 (group_id);

CREATE TABLE access_permission_names_mapper (
  name_v2            VARCHAR2(255) NOT NULL,
  resource_type_v2   VARCHAR2(64) NOT NULL,
  name_identifier_v1 VARCHAR2(255) NOT NULL
);

CREATE INDEX access_perm_mapper_v2_idx ON access_permission_names_mapper (name_v2, resource_type_v2);

CREATE INDEX access_perm_mapper_v1_idx ON access_permission_names_mapper (name_identifier_v1);

CREATE TABLE access_permissions_v2_ref (
  v1_id   NUMBER(19, 0) NOT NULL,
  v2_name VARCHAR2(255) NOT NULL
);

CREATE INDEX access_perm_v2_ref_v1_idx ON access_permissions_v2_ref (v1_id);

CREATE INDEX access_perm_v2_ref_v2_idx ON access_permissions_v2_ref (v2_name);

CREATE TABLE access_configs (
  config_name VARCHAR2(255) NOT NULL,
  modified    NUMBER(19, 0) NOT NULL,
  data        BLOB NOT NULL,
  CONSTRAINT access_configs_pk PRIMARY KEY (config_name)
);

CREATE TABLE access_configs_history (
  id                  NUMBER(19, 0) NOT NULL,
  config_name         VARCHAR2(255) NOT NULL,
  origin_user         VARCHAR2(255),
  origin_user_ip      VARCHAR2(64),
  logged_in_principal VARCHAR2(255),
  trace_id            VARCHAR2(255),
  created             NUMBER(19, 0),
  data                BLOB,
  CONSTRAINT access_configs_history_pk PRIMARY KEY (id)
);

CREATE INDEX access_configs_hist_name_idx ON access_configs_history (config_name);

CREATE TABLE access_platform_config (
  config_key    VARCHAR2(255) NOT NULL,
  revision      NUMBER(19, 0) NOT NULL,
  created       NUMBER(19, 0),
  modified      NUMBER(19, 0),
  configuration BLOB,
  CONSTRAINT access_platform_config_pk PRIMARY KEY (config_key)
);

CREATE TABLE access_servers (
  server_id              VARCHAR2(255) NOT NULL,
  created                NUMBER(19, 0) NOT NULL,
  modified               NUMBER(19, 0) NOT NULL,
  server_name            VARCHAR2(255) NOT NULL,
  version                VARCHAR2(64),
  prvkey_fingerprint     VARCHAR2(255),
  prv_ca_key_fingerprint VARCHAR2(255),
  prvkey_last_modified   NUMBER(19, 0),
  last_heartbeat         NUMBER(19, 0),
  CONSTRAINT access_servers_pk PRIMARY KEY (server_id)
);

CREATE TABLE access_nodes (
  node_id    VARCHAR2(255) NOT NULL,
  service_id VARCHAR2(255) NOT NULL,
  token_id   VARCHAR2(64),
  version    VARCHAR2(64),
  revision   VARCHAR2(64),
  created    NUMBER(19, 0),
  CONSTRAINT access_nodes_pk PRIMARY KEY (node_id, service_id)
);

CREATE TABLE access_topology (
  endpoint_id          NUMBER(19, 0) NOT NULL,
  service_id           VARCHAR2(255) NOT NULL,
  node_id              VARCHAR2(255) NOT NULL,
  router_id            VARCHAR2(255) NOT NULL,
  created              NUMBER(19, 0) NOT NULL,
  ip                   VARCHAR2(64) NOT NULL,
  port                 NUMBER(10, 0) NOT NULL,
  is_secure            NUMBER(1, 0) DEFAULT 0,
  paths                VARCHAR2(4000) NOT NULL,
  state                VARCHAR2(32) NOT NULL,
  last_updated         NUMBER(19, 0) NOT NULL,
  availability_zone_id VARCHAR2(255),
  CONSTRAINT access_topology_pk PRIMARY KEY (endpoint_id)
);

CREATE INDEX access_topology_srv_node_idx ON access_topology (service_id, node_id);

CREATE TABLE access_federation_log (
  log_id              NUMBER(19, 0) NOT NULL,
  created             NUMBER(19, 0) NOT NULL,
  message_type        VARCHAR2(64),
  message_change_type VARCHAR2(64),
  message_time        NUMBER(19, 0),
  message_data        BLOB,
  CONSTRAINT access_federation_log_pk PRIMARY KEY (log_id)
);

CREATE INDEX access_federation_log_c_idx ON access_federation_log (created);

CREATE TABLE access_federation_servers (
  server_name  VARCHAR2(255) NOT NULL,
  last_success NUMBER(19, 0),
  CONSTRAINT access_federation_servers_pk PRIMARY KEY (server_name)
);

CREATE TABLE access_distributed_lock (
  lock_name VARCHAR2(255) NOT NULL,
  owner     VARCHAR2(255) NOT NULL,
  modified  NUMBER(19, 0) NOT NULL,
  CONSTRAINT access_distributed_lock_pk PRIMARY KEY (lock_name)
);

CREATE TABLE access_emails_log (
  email     VARCHAR2(255) NOT NULL,
  last_sent NUMBER(19, 0) NOT NULL
);

CREATE INDEX access_emails_log_email_idx ON access_emails_log (email);

CREATE TABLE access_master_key_status (
  id             NUMBER(10, 0) NOT NULL,
  status         VARCHAR2(32) NOT NULL,
  set_by_node_id VARCHAR2(255),
  kid            VARCHAR2(255) NOT NULL,
  expires        NUMBER(19, 0),
  CONSTRAINT access_master_key_status_pk PRIMARY KEY (id)
);

CREATE TABLE access_db_check (
  username      VARCHAR2(64) NOT NULL,
  sorting_order NUMBER(10, 0)
);

CREATE TABLE access_tasks (
  task_name            VARCHAR2(100) NOT NULL,
  task_instance        VARCHAR2(100) NOT NULL,
  task_data            BLOB,
  execution_time       NUMBER(19, 0) NOT NULL,
  picked               NUMBER(1, 0) NOT NULL,
  picked_by            VARCHAR2(50),
  last_success         NUMBER(19, 0),
  last_failure         NUMBER(19, 0),
  consecutive_failures NUMBER(10, 0),
  last_heartbeat       NUMBER(19, 0),
  version              NUMBER(19, 0) NOT NULL,
  priority             NUMBER(10, 0),
  CONSTRAINT access_tasks_pk PRIMARY KEY (task_name, task_instance)
);

CREATE INDEX access_tasks_exec_time_idx ON access_tasks (execution_time);

CREATE INDEX access_tasks_last_hb_idx ON access_tasks (last_heartbeat);

CREATE TABLE access_projects (
  id                         NUMBER(19, 0) NOT NULL,
  project_key                VARCHAR2(64) NOT NULL,
  name                       VARCHAR2(255) NOT NULL,
  description                VARCHAR2(255),
  created                    NUMBER(19, 0),
  modified                   NUMBER(19, 0),
  storage_bytes              NUMBER(19, 0) DEFAULT -1,
  storage_soft_limit         NUMBER(1, 0) DEFAULT 0,
  storage_email_notification NUMBER(1, 0),
  predefined                 NUMBER(1, 0) DEFAULT 0,
  CONSTRAINT access_projects_pk PRIMARY KEY (id)
);

CREATE UNIQUE INDEX access_projects_key_idx ON access_projects (project_key);

CREATE TABLE access_environments (
  id              NUMBER(19, 0) NOT NULL,
  environment_key VARCHAR2(255) NOT NULL,
  name            VARCHAR2(255) NOT NULL,
  description     VARCHAR2(1024),
  created         NUMBER(19, 0),
  modified        NUMBER(19, 0),
  predefined      NUMBER(1, 0) DEFAULT 0,
  ordinal         NUMBER(10, 0) DEFAULT 0,
  project_id      NUMBER(19, 0),
  category        VARCHAR2(64),
  CONSTRAINT access_environments_pk PRIMARY KEY (id)
);

CREATE INDEX access_environments_prj_idx ON access_environments (project_id);

CREATE INDEX access_environments_key_idx ON access_environments (environment_key);

CREATE TABLE access_roles (
  id              NUMBER(19, 0) NOT NULL,
  role_key        VARCHAR2(255),
  name            VARCHAR2(255) NOT NULL,
  description     VARCHAR2(1024),
  created         NUMBER(19, 0),
  modified        NUMBER(19, 0),
  actions         NUMBER(19, 0) DEFAULT 0,
  bit_set_actions VARCHAR2(1024),
  predefined      NUMBER(1, 0) DEFAULT 0,
  project_id      NUMBER(19, 0),
  CONSTRAINT access_roles_pk PRIMARY KEY (id)
);

CREATE INDEX access_roles_project_idx ON access_roles (project_id);

CREATE INDEX access_roles_name_idx ON access_roles (name);

CREATE TABLE access_role_environment_actions (
  role_id         NUMBER(19, 0) NOT NULL,
  environment_id  NUMBER(19, 0) NOT NULL,
  actions         NUMBER(19, 0) DEFAULT 0,
  bit_set_actions VARCHAR2(1024),
  CONSTRAINT acc_role_environment_action_pk PRIMARY KEY (role_id, environment_id)
);

CREATE INDEX access_role_env_act_env_idx ON access_role_environment_actions (environment_id);

CREATE TABLE access_project_users (
  project_id NUMBER(19, 0) NOT NULL,
  user_id    NUMBER(19, 0) NOT NULL,
  role_id    NUMBER(19, 0) NOT NULL,
  CONSTRAINT access_project_users_pk PRIMARY KEY (project_id, user_id, role_id)
);

CREATE INDEX access_project_users_uid_idx ON access_project_users (user_id);

CREATE INDEX access_project_users_rid_idx ON access_project_users (role_id);

CREATE TABLE access_project_groups (
  project_id NUMBER(19, 0) NOT NULL,
  group_id   NUMBER(19, 0) NOT NULL,
  role_id    NUMBER(19, 0) NOT NULL,
  CONSTRAINT access_project_groups_pk PRIMARY KEY (project_id, group_id, role_id)
);

CREATE INDEX access_project_groups_gid_idx ON access_project_groups (group_id);

CREATE INDEX access_project_groups_rid_idx ON access_project_groups (role_id);

CREATE TABLE access_project_resources (
  id              NUMBER(19, 0) NOT NULL,
  type            VARCHAR2(64) NOT NULL,
  name            VARCHAR2(255) NOT NULL,
  project_id      NUMBER(19, 0) NOT NULL,
  auto_share      NUMBER(1, 0) DEFAULT 0,
  read_only_share NUMBER(1, 0) DEFAULT 0,
  created         NUMBER(19, 0),
  modified        NUMBER(19, 0),
  CONSTRAINT access_project_resources_pk PRIMARY KEY (id)
);

CREATE INDEX access_project_res_prj_idx ON access_project_resources (project_id);

CREATE INDEX access_project_res_type_idx ON access_project_resources (type, name);

CREATE TABLE access_project_shared_resources (
  resource_id NUMBER(19, 0) NOT NULL,
  project_id  NUMBER(19, 0) NOT NULL,
  CONSTRAINT acc_project_shared_resource_pk PRIMARY KEY (resource_id, project_id)
);

CREATE INDEX access_project_shr_prj_idx ON access_project_shared_resources (project_id);

CREATE TABLE access_project_resource_environments (
  resource_id    NUMBER(19, 0) NOT NULL,
  environment_id NUMBER(19, 0) NOT NULL,
  CONSTRAINT acc_project_resource_enviro_pk PRIMARY KEY (resource_id, environment_id)
);

CREATE INDEX access_project_res_env_env_idx ON access_project_resource_environments (environment_id);

CREATE TABLE access_lifecycles (
  id         NUMBER(19, 0) NOT NULL,
  project_id NUMBER(19, 0) NOT NULL,
  created    NUMBER(19, 0),
  modified   NUMBER(19, 0),
  CONSTRAINT access_lifecycles_pk PRIMARY KEY (id)
);

CREATE INDEX access_lifecycles_prj_idx ON access_lifecycles (project_id);

CREATE TABLE access_lifecycle_stages (
  id           NUMBER(19, 0) NOT NULL,
  lifecycle_id NUMBER(19, 0) NOT NULL,
  stage_id     NUMBER(19, 0) NOT NULL,
  ordinal      NUMBER(10, 0) DEFAULT 0,
  created      NUMBER(19, 0),
  modified     NUMBER(19, 0),
  CONSTRAINT access_lifecycle_stages_pk PRIMARY KEY (id)
);

CREATE INDEX access_lifecycle_stages_lc_idx ON access_lifecycle_stages (lifecycle_id);

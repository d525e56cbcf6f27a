-- access_platform_config.is_secret comes after V4_15, which inserts rows without a column list.
ALTER TABLE access_platform_config ADD (is_secret NUMBER(1, 0) DEFAULT 0);

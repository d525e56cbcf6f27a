-- access_platform_config.is_secret comes after V4_15, which inserts rows without a column list.
ALTER TABLE access_platform_config ADD COLUMN is_secret SMALLINT DEFAULT 0;

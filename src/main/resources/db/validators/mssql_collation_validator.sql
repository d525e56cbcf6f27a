SELECT collation_name FROM sys.databases WHERE name = COALESCE(?, DB_NAME())

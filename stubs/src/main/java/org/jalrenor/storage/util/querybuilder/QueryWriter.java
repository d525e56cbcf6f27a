// Stand-in for the maker's JDBC library (org.jalrenor.storage.util.querybuilder): builds SELECT statements
// with the paging syntax of each database type.
package org.jalrenor.storage.util.querybuilder;

import org.jalrenor.storage.DbType;

/**
 * Each setter replaces the value set before. An empty where clause is left out. A limit of
 * Long.MAX_VALUE or below 1, and an offset below 1, mean no limit and no offset.
 */
public class QueryWriter {
    private final DbType dbType;
    private String columns = "*";
    private boolean distinct;
    private String from;
    private String where;
    private String orderBy;
    private long limit;
    private long offset;

    public QueryWriter(DbType dbType) {
        this.dbType = dbType;
    }

    public QueryWriter select() {
        return select("*");
    }

    public QueryWriter select(String columns) {
        this.columns = columns;
        return this;
    }

    public QueryWriter distinct() {
        this.distinct = true;
        return this;
    }

    public QueryWriter from(String from) {
        this.from = from;
        return this;
    }

    public QueryWriter where(String where) {
        this.where = where;
        return this;
    }

    public QueryWriter orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public QueryWriter limit(long limit) {
        this.limit = limit;
        return this;
    }

    public QueryWriter offset(long offset) {
        this.offset = offset;
        return this;
    }

    public String build() {
        boolean hasLimit = limit > 0 && limit != Long.MAX_VALUE;
        boolean hasOffset = offset > 0;
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        boolean top = dbType == DbType.MSSQL && hasLimit && !hasOffset;
        if (top) {
            sql.append("TOP ").append(limit).append(' ');
        }
        sql.append(columns).append(" FROM ").append(from);
        if (where != null && !where.isBlank()) {
            sql.append(" WHERE ").append(where);
        }
        boolean hasOrder = orderBy != null && !orderBy.isBlank();
        if (hasOrder) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (top || (!hasLimit && !hasOffset)) {
            return sql.toString();
        }
        switch (dbType) {
            case POSTGRESQL -> {
                if (hasLimit) {
                    sql.append(" LIMIT ").append(limit);
                }
                if (hasOffset) {
                    sql.append(" OFFSET ").append(offset);
                }
            }
            case MYSQL, MARIADB -> {
                // MySQL takes an offset only together with a limit; this one is the largest it allows.
                sql.append(" LIMIT ").append(hasLimit ? String.valueOf(limit) : "18446744073709551615");
                if (hasOffset) {
                    sql.append(" OFFSET ").append(offset);
                }
            }
            default -> {
                if (dbType == DbType.MSSQL && !hasOrder) {
                    sql.append(" ORDER BY (SELECT NULL)");
                }
                sql.append(" OFFSET ").append(Math.max(offset, 0)).append(" ROWS");
                if (hasLimit) {
                    sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
                }
            }
        }
        return sql.toString();
    }
}

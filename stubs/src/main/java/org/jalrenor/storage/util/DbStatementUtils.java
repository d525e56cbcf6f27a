// Stand-in for the maker's JDBC library (org.jalrenor.storage.util): runs SQL scripts.
package org.jalrenor.storage.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DbStatementUtils {
    private DbStatementUtils() {
    }

    /**
     * Runs each statement of a script, in order, on the given connection. Statements end with the
     * delimiter (";" when null) outside quoted text; "--" line comments and block comments are
     * skipped.
     */
    public static void executeSqlStream(Connection connection, InputStream stream, String delimiter)
            throws IOException, SQLException {
        Objects.requireNonNull(stream, "SQL script stream is required");
        String script = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        try (Statement statement = connection.createStatement()) {
            for (String sql : split(script, delimiter == null ? ";" : delimiter)) {
                statement.execute(sql);
            }
        }
    }

    static List<String> split(String script, String delimiter) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        boolean quoted = false;
        while (i < script.length()) {
            char c = script.charAt(i);
            if (!quoted && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
            } else if (!quoted && script.startsWith("/*", i)) {
                int end = script.indexOf("*/", i + 2);
                i = end < 0 ? script.length() : end + 2;
            } else if (!quoted && script.startsWith(delimiter, i)) {
                addStatement(statements, current);
                i += delimiter.length();
            } else {
                if (c == '\'') {
                    quoted = !quoted;
                }
                current.append(c);
                i++;
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String sql = current.toString().trim();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        current.setLength(0);
    }
}

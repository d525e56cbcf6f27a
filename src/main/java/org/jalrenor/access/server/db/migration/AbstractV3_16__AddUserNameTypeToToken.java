/*
 * Adds token_type and username columns to access_tokens and fills username from each token's
 * subject. Tokens whose subject or owner matches fixed patterns are deleted first, and a progress
 * message is logged while that delete runs long. The two columns and their indexes are then
 * created. Each remaining token's subject is turned into a username by tryExtractUserName, and the
 * results are written in one batch keyed by token_id. Subclasses can override addColumnQuery for
 * database-specific DDL; token_type is created and indexed here but not filled.
 */
package org.jalrenor.access.server.db.migration;

import io.vavr.control.Try;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.jalrenor.common.ClockUtils;

@Slf4j
public abstract class AbstractV3_16__AddUserNameTypeToToken implements JdbcMigration {
    private static final String TOKEN_ID_COLUMN = "token_id";
    private static final String SUBJECT_COLUMN = "subject";
    private static final String TYPE_COLUMN = "token_type";
    private static final String USERNAME_COLUMN = "username";
    /**
     * Matches a bare service ID of the form name@id or name@*, which the fallback rule in
     * tryExtractUserName rejects as a username.
     */
    private static final String ANY_SERVICE_ID = "[a-zA-Z0-9_\\-]+@([a-zA-Z0-9_\\-]+|\\*)";
    /**
     * Group 1 is an optional service-ID prefix ending in a slash, group 3 takes any middle
     * segments, and group 4 takes what follows the last slash and must not end in one; for
     * "svc@node/users/a/jdoe", group 4 is "jdoe".
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("^([a-zA-Z0-9_\\-]+@([a-zA-Z0-9_\\-]+|\\*)/)?users/(.+/)*(.*[^/]$)");
    /**
     * Sixty seconds, used both as the delay before the first progress message and as the threshold
     * for the closing summary log.
     */
    private static final long LONG_DELETE_LOG_THRESHOLD_SECONDS = TimeUnit.MINUTES.toSeconds(1);

    @Override
    public void migrate(Connection connection) throws Exception {
        long before = ClockUtils.epochMillis();
        log.info("Adding username column to access_tokens table");
        // While the delete runs, a progress message is logged every 10 seconds, starting after one
        // minute. shutdownNow stops it once executeUpdate returns or throws.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(() -> log.info("Deleting unused tokens, do not restart until finished"),
                LONG_DELETE_LOG_THRESHOLD_SECONDS, 10L, TimeUnit.SECONDS);
        int count;
        try {
            // Runs before the columns are added, so the later read and batch update cover only the
            // tokens that remain.
            count = DbMigrationUtils.executeUpdate(connection, "DELETE FROM access_tokens WHERE subject LIKE 'jf-artifactory@%/nodes/%' OR subject LIKE 'jfrt@%/nodes/%' OR owner LIKE 'jfds@%'");
        } finally {
            scheduler.shutdownNow();
        }
        // A delete taking 75 seconds gives 75 > 60 and logs the summary; exactly 60 seconds does
        // not.
        long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(ClockUtils.epochMillis() - before);
        if (elapsedSeconds > LONG_DELETE_LOG_THRESHOLD_SECONDS) {
            log.info("Finished deleting {} unused tokens. The delete took {} seconds. A restart might be required after the migration is complete", count, elapsedSeconds);
        }
        // addColumnQuery must hold two %s placeholders, for the table and then the column.
        DbMigrationUtils.executeUpdate(connection, String.format(addColumnQuery(), "access_tokens", TYPE_COLUMN));
        DbMigrationUtils.executeUpdate(connection, String.format(addColumnQuery(), "access_tokens", USERNAME_COLUMN));
        DbMigrationUtils.executeUpdate(connection, String.format("CREATE INDEX access_username_idx ON %s (%s)", "access_tokens", USERNAME_COLUMN));
        DbMigrationUtils.executeUpdate(connection, String.format("CREATE INDEX access_username_type_idx ON %s (%s, %s)", "access_tokens", USERNAME_COLUMN, TYPE_COLUMN));
        // Each candidate carries the raw subject in its userName field until
        // convertToUsernameTokens replaces it with the extracted name.
        List<UserToken> userTokens = getUserTokenCandidates(connection);
        List<UserToken> tokens = convertToUsernameTokens(userTokens);
        // The extractors follow the placeholder order: the username fills SET, the token ID fills
        // WHERE.
        DbMigrationUtils.executeBatchUpdate(connection, String.format("UPDATE %s SET %s =? WHERE %s =?", "access_tokens", USERNAME_COLUMN, TOKEN_ID_COLUMN),
                tokens, UserToken::getUserName, UserToken::getTokenId);
        log.info("Finished adding username column to access_tokens table");
    }

    /**
     * Allows subclasses to provide a database specific add column statement.
     * @return SQL for add new column query
     */
    protected String addColumnQuery() {
        return "ALTER TABLE %s ADD COLUMN %s VARCHAR(255)";
    }

    private List<UserToken> convertToUsernameTokens(List<UserToken> userTokens) {
        // getUserName returns null when extraction fails, so those tokens are dropped here and
        // their username column stays NULL.
        return userTokens.stream().map(this::getUserName).filter(value -> Objects.nonNull(value)).collect(Collectors.toList());
    }

    private UserToken getUserName(UserToken token) {
        return tryExtractUserName(token::getUserName)
                .map(username -> UserToken.builder().tokenId(token.getTokenId()).userName(username).build())
                .getOrNull();
    }

    /**
     * The extraction logic has two rules:
     * 1. If the username candidate contains 'users/', we take the last path segment.
     * 2. Otherwise the candidate is used as is, unless it is only a service id.
     */
    public static Try<String> tryExtractUserName(Supplier<String> usernameCandidate) {
        // The supplier may be called twice, once per rule; "svc@node/users/jdoe" yields "jdoe",
        // "admin" fails the pattern and is kept as is, and "svc@*" fails both rules, so the Try is
        // a failure.
        return Try.of(usernameCandidate::get)
                .filter(StringUtils::isNotBlank)
                .map(USERNAME_PATTERN::matcher)
                .filter(Matcher::find)
                .map(matcher -> matcher.group(4)) //Group 4 contains the part after the last slash
                .filter(StringUtils::isNotBlank)
                .orElse(() -> Try.of(usernameCandidate::get)
                        .filter(StringUtils::isNotBlank)
                        .filter(subject -> !subject.matches(ANY_SERVICE_ID)));
    }

    private List<UserToken> getUserTokenCandidates(Connection connection) throws SQLException {
        String sql = "SELECT subject, token_id FROM access_tokens";
        // Only subject and token_id are read; the subject goes into userName as the extraction
        // candidate.
        return DbMigrationUtils.readQuery(connection, resultSet ->
                        UserToken.builder()
                                .tokenId(resultSet.getString(TOKEN_ID_COLUMN))
                                .userName(resultSet.getString(SUBJECT_COLUMN))
                                .build(),
                sql);
    }

    /**
     * Lombok generates getters, setters and a builder; the same type holds a subject before
     * extraction and a username after it.
     */
    @Data
    @Builder
    private static class UserToken {
        private String tokenId;
        private String userName;
    }
}

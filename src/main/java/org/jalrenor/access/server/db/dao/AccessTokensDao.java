/*
 * Reads and writes rows of the access_tokens table for the Spring service layer. Plain lookups and
 * bulk deletes go through a SqlDaoHelper bound to the table. The insert, targeted updates and
 * deletes, and the filtered searches send SQL through AccessJdbcHelper. Search methods build the
 * WHERE text and its parameter list side by side, so each placeholder's value must be added in the
 * same order it is appended; buildSearchTokensQuery then adds ordering and limit with QueryWriter.
 * Both paths map rows through getFromResultSet, so every returned DbToken is built the same way.
 */
package org.jalrenor.access.server.db.dao;

import com.google.common.collect.ImmutableSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.db.entity.DbToken;
import org.jalrenor.access.server.db.util.AccessJdbcHelper;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.token.TokenType;
import org.jalrenor.storage.SqlDaoHelper;
import org.jalrenor.storage.util.querybuilder.QueryWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Access token DB DAO.
 */
@Repository
public class AccessTokensDao {
    public static final String TOKENS_TABLE = "access_tokens";
    private static final String TOKEN_ID_COLUMN = "token_id";
    private static final String SUBJECT_COLUMN = "subject";
    private static final String USERNAME_COLUMN = "username";
    private static final String TOKEN_TYPE_COLUMN = "token_type";
    private static final String SCOPE_COLUMN = "scope";
    private static final String CREATED_COLUMN = "created";
    private static final String EXPIRY_COLUMN = "expiry";
    private static final String OWNER_COLUMN = "owner";
    private static final String DESCRIPTION_COLUMN = "description";
    private static final String PAYLOAD_COLUMN = "payload";
    private static final String HASHED_REFERENCE_COLUMN = "hashed_reference";
    private static final String REFRESH_TOKEN_COLUMN = "refresh_token";
    private static final String PROJECT_KEY_COLUMN = "project_key";
    private static final String LAST_USED_COLUMN = "last_used";

    /**
     * The column order here fixes the argument order in createToken: thirteen columns take
     * thirteen placeholders, and last_used is not set on insert.
     */
    private static final String INSERT_TOKEN_SQL =
            "INSERT INTO "+TOKENS_TABLE+" ("+TOKEN_ID_COLUMN+", "+SUBJECT_COLUMN+", "+OWNER_COLUMN+", "+EXPIRY_COLUMN+", "+REFRESH_TOKEN_COLUMN+", "+SCOPE_COLUMN+", "+CREATED_COLUMN+", "+USERNAME_COLUMN + ", " + TOKEN_TYPE_COLUMN + ", " + DESCRIPTION_COLUMN + ", " + PAYLOAD_COLUMN + ", " +HASHED_REFERENCE_COLUMN + ", " + PROJECT_KEY_COLUMN+") " +
                    "VALUES (?, ?, ?, ?, ?, ? ,?, ?, ?, ?, ?, ?, ?)";

    /**
     * Serves as the select list and also, split on commas, as the allow-list that isValidColumn
     * checks before a caller's column name is placed into SQL text.
     */
    private static final String ALL_COLUMN = "token_id,subject,owner,created,expiry,refresh_token,scope,token_type,username,description,payload,hashed_reference,project_key,last_used";
    private final AccessJdbcHelper jdbcHelper;
    private final SqlDaoHelper<DbToken> tokensDaoHelper;

    /**
     * The helper gets getFromResultSet as its row mapper, so helper lookups and
     * executeSelectWithParams build DbToken objects identically.
     */
    @Autowired
    public AccessTokensDao(SqlDaoHelperFactory sqlDaoHelperFactory) {
        jdbcHelper = sqlDaoHelperFactory.getAccessJdbcHelper();
        tokensDaoHelper = sqlDaoHelperFactory.createSqlDaoHelper(TOKENS_TABLE, this::getFromResultSet);
    }

    /**
     * Create new access token record.
     *
     * @param token - The token
     * @return 1 upon successful creation
     * @throws SQLException on db error
     */
    public int createToken(@Nonnull DbToken token) throws SQLException {
        // Arguments must follow the column order of INSERT_TOKEN_SQL, for example expiry fourth
        // and created seventh.
        return jdbcHelper.executeUpdate(INSERT_TOKEN_SQL,
                token.getId(), token.getSubject(), token.getOwner(), token.getExpiry(),
                token.getRefreshToken(), token.getScope(), token.getCreated(), token.getUsername(), token.getTokenType(), token.getDescription(), token.getPayload(), token.getHashedReference(), token.getProjectKey());
    }

    /**
     * Delete token from the DB.
     *
     * @param tokenId ID of token to delete.
     * @return True if token was deleted, false if it was not found
     * @throws SQLException On db error
     */
    public boolean deleteToken(String tokenId) throws SQLException {
        // Only a count of exactly one gives true, so an unknown id gives false.
        return tokensDaoHelper.deleteByProperty(TOKEN_ID_COLUMN, tokenId) == 1;
    }

    /**
     * Find token by id.
     *
     * @param id - The token id to search for
     * @return Optional token DB entity object
     * @throws SQLException on db error
     */
    @Nonnull
    public Optional<DbToken> findTokenById(@Nonnull String id) throws SQLException {
        return tokensDaoHelper.findFirstByProperty(TOKEN_ID_COLUMN, id);
    }

    /**
     * Find multiple tokens by their ids.
     *
     * @param tokenIds - List of token ids
     * @return List of token DB entities
     * @throws SQLException on db error
     */
    @Nonnull
    public Collection<DbToken> findTokenByIds(@Nonnull Collection<String> tokenIds) throws SQLException {
        // Returns before querying, so an empty collection makes no database call.
        if (tokenIds.isEmpty()) {
            return Collections.emptyList();
        }
        // ImmutableSet.copyOf drops duplicate ids before they reach the helper.
        return tokensDaoHelper.findByFieldWithPagination("*", TOKENS_TABLE + " WHERE token_id", ImmutableSet.copyOf(tokenIds));
    }

    /**
     * The argument is compared with hashed_reference values as given. More than one match throws
     * IllegalStateException rather than picking one, and no match gives an empty Optional.
     */
    @Nonnull
    public Optional<DbToken> findTokenByReferenceToken(@Nonnull String referenceToken) throws SQLException,
            IllegalStateException {
        List<DbToken> tokensList = tokensDaoHelper.findAllByProperty(HASHED_REFERENCE_COLUMN, referenceToken);
        if (tokensList.size() > 1) {
            throw new IllegalStateException("Multiple tokens with the same reference token found in the DB.");
        }
        if (!tokensList.isEmpty()) {
            return Optional.ofNullable(tokensList.get(0));
        }
        return Optional.empty();
    }

    /**
     * Returns the first row whose refresh_token equals the argument; unlike
     * findTokenByReferenceToken, it does not detect a second match.
     */
    @Nonnull
    public Optional<DbToken> findTokenByRefreshTokenHash(@Nonnull String hashedRefreshToken) throws SQLException {
        return tokensDaoHelper.findFirstByProperty(REFRESH_TOKEN_COLUMN, hashedRefreshToken);
    }

    /**
     * @param subject - The requested subject
     * @return List of all tokens assigned to the subject
     */
    @Nonnull
    public List<DbToken> findTokensBySubject(String subject) throws SQLException {
        return tokensDaoHelper.findAllByProperty(SUBJECT_COLUMN, subject);
    }

    /**
     * @return List of all non-session tokens whose username is not null, matching the given filters
     */
    @Nonnull
    public List<DbToken> findTokensWithFilters(String username, String description,
                                               @Nullable Boolean refreshable, String tokenId, String orderBy, boolean descendingOrder,
                                               List<String> projectKeys) throws SQLException {
        // A limit of -1 makes buildSearchTokensQuery add no LIMIT, so every match is returned.
        WhereStatement whereStmt = buildSearchTokensWhereClauseWithFilters(username, description, refreshable, tokenId, projectKeys);
        String sql = buildSearchTokensQuery(orderBy, descendingOrder, -1, whereStmt.getWhere());

        return executeSelectWithParams(sql, whereStmt.getParams());
    }

    @Nonnull
    private WhereStatement buildSearchTokensWhereClauseWithFilters(String username, String description, Boolean refreshable,
                                                                   String tokenId, List<String> projectKeys) {
        List<Object> params = new ArrayList<>();
        // The session type is bound as a placeholder here, so its value must be the first entry in
        // params.
        String where = "(" + USERNAME_COLUMN + " IS NOT NULL) AND (" + TOKEN_TYPE_COLUMN + " != ? OR " + TOKEN_TYPE_COLUMN + " IS NULL)";
        params.add(TokenType.SESSION.getValue());

        // The project keys widen the username term alone (a project admin also sees the tokens of the
        // projects they administer), so the bracket closes after them and the other filters apply to all.
        where += " AND (1 = 1" + buildFilterWhereStatement(username, USERNAME_COLUMN, params);
        where += buildOrFilterWhereStatementForMultipleValues(projectKeys, PROJECT_KEY_COLUMN, params) + ")";
        where += buildFilterWhereStatement(description, DESCRIPTION_COLUMN, params);
        where += buildFilterWhereStatement(tokenId, TOKEN_ID_COLUMN, params);

        // Null leaves the refresh state unfiltered; true keeps rows that have a refresh token, and
        // false keeps rows without one.
        if (refreshable != null) {
            String refreshablePredicate = refreshable ? " IS NOT NULL" : " IS NULL";
            where += " AND (" + REFRESH_TOKEN_COLUMN + refreshablePredicate + ")";
        }

        // Example: username "bob", projectKeys [p1, p2], description "ci*" and refreshable true
        // give "... AND (1 = 1 AND ( username = ? ) OR ( project_key IN (?, ?) )) AND (
        // description LIKE ? ) AND (refresh_token IS NOT NULL)" with params [session value, bob,
        // p1, p2, ci%].
        return new WhereStatement(where, params);
    }

    /**
     * A blank value adds neither text nor a parameter. Only a final asterisk becomes a LIKE prefix
     * match, so "tok*" becomes "tok%"; any other asterisk stays literal in an equality test.
     */
    private String buildFilterWhereStatement(String value, String columnName, List<Object> params) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String comparisonOperator = "=";
        if (value.endsWith("*")) {
            value = value.substring(0, value.length() - 1) + "%";
            comparisonOperator = "LIKE";
        }
        String where = " AND ( " + columnName + " " + comparisonOperator + " ? )";
        params.add(value);
        return where;
    }

    /**
     * Emits one placeholder per value and adds the values in list order, so three keys give " OR (
     * project_key IN (?, ?, ?) )". A null or empty list adds nothing.
     */
    private String buildOrFilterWhereStatementForMultipleValues(List<String> values, String columnName, List<Object> params) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String comparisonOperator = "IN";
        String joinedValues = String.join(", ", Collections.nCopies(values.size(), "?"));
        String where = " OR ( " + columnName + " " + comparisonOperator + " (" + joinedValues + ") )";
        params.addAll(values);
        return where;
    }

    /**
     * @return List of all non-session tokens whose username is not null, matching the given pattern
     */
    public List<DbToken> searchUserTokensByPattern(String filter, String orderByCol, String orderByColVal, boolean descendingOrder, long created, long limit) throws SQLException {
        // buildSearchTokensWhereClause fills params in placeholder order. A limit of zero or less
        // returns all matches.
        List<Object> params = new ArrayList<>();
        String where = buildSearchTokensWhereClause(filter, orderByCol, orderByColVal, descendingOrder, created, params);
        String sql = buildSearchTokensQuery(orderByCol, descendingOrder, limit, where);

        return executeSelectWithParams(sql, params);
    }

    /**
     * A negative threshold keeps only tokens with expiry 0. A positive one, say 3600, appends "
     * AND (expiry = ? OR (expiry - created) >= ?)" with params 0 and 3600, which keeps tokens that
     * never expire or whose lifetime is at least the threshold.
     */
    public List<DbToken> searchRevocableTokensByPattern(String filter, String orderByCol, String orderByColVal, boolean descendingOrder, long created, long limit, long revocableExpiryThreshold) throws SQLException {
        List<Object> params = new ArrayList<>();
        String where = buildSearchTokensWhereClause(filter, orderByCol, orderByColVal, descendingOrder, created, params);

        // A zero threshold applies no expiry filter
        if (revocableExpiryThreshold != 0) {
            // That are non-expiring
            where = whereTokensAreNonExpirable(params, where);

            // OR whose lifetime reaches the threshold
            if (revocableExpiryThreshold > 0) {
                where = orTokensExpiryIsGreaterThanThreshold(revocableExpiryThreshold, params, where);
            }

            // Close the OR statement bracket.
            where += ")";
        }

        String sql = buildSearchTokensQuery(orderByCol, descendingOrder, limit, where);

        return executeSelectWithParams(sql, params);
    }

    /**
     * Appends inside the bracket opened by whereTokensAreNonExpirable, so it must run after that
     * method and before the caller closes the bracket.
     */
    private String orTokensExpiryIsGreaterThanThreshold(long revocableExpiryThreshold, List<Object> params, String where) {
        where += " OR (" + EXPIRY_COLUMN + " - " + CREATED_COLUMN + ") >= ?";
        params.add(revocableExpiryThreshold);
        return where;
    }

    /**
     * Opens a bracket that it leaves open; the caller appends the closing parenthesis.
     */
    private String whereTokensAreNonExpirable(List<Object> params, String where) {
        where += " AND (" + EXPIRY_COLUMN + " = ?";
        params.add(0);
        return where;
    }

    /**
     * Builds the shared keyset-page clause. The session type is inlined here as a literal, so
     * params gets no entry for it. A positive created marks the last row of the previous page, and
     * results continue strictly beyond that row in the sort order.
     */
    @Nonnull
    private String buildSearchTokensWhereClause(String filter, String orderByCol, String orderByColVal, boolean descendingOrder, long created, List<Object> params) {
        String where = "((" + USERNAME_COLUMN + " IS NOT NULL) AND (" + TOKEN_TYPE_COLUMN + " != '" + TokenType.SESSION.getValue() + "' OR " + TOKEN_TYPE_COLUMN + " IS NULL))";
        if (created > 0) {
            boolean useNumericVal = false;
            long orderByColValNumeric = 0;
            // An expiry sort compares numbers, so orderByColVal must then parse as a long, or
            // Long.parseLong throws NumberFormatException. This match ignores case, but
            // isValidColumn needs the exact lowercase name.
            if (orderByCol.equalsIgnoreCase(ColumnOrder.EXPIRY.name())) {
                useNumericVal = true;
                orderByColValNumeric = Long.parseLong(orderByColVal);
            }

            // The column name goes into the SQL text, so only known columns are accepted
            if (Strings.isNotBlank(orderByColVal) && isValidColumn(orderByCol)) {
                where += " AND (" + orderByCol + (descendingOrder ? " <" : " >") + " ? OR (" + orderByCol + "= ? AND " + CREATED_COLUMN + (descendingOrder ? " <" : " >") + " ?))";
                // The value is added twice because it fills two placeholders. Example: a
                // descending sort by expiry after a row with expiry 500 and created 100 gives "AND
                // (expiry < ? OR (expiry= ? AND created < ?))" with params 500, 500, 100, so ties
                // on expiry are broken by created.
                params.add(useNumericVal ? orderByColValNumeric : orderByColVal);
                params.add(useNumericVal ? orderByColValNumeric : orderByColVal);
            } else {
                where += " AND (" + CREATED_COLUMN + (descendingOrder ? " <" : " >") + " ?)";
            }

            // created is the last placeholder in both branches.
            params.add(created);
        }

        // Null, blank or a lone "*" means no text filter. Otherwise the filter matches anywhere in
        // subject, token_id or description; for example, "ci" is bound three times as "%ci%".
        if (filter != null && !filter.equals("*") && !filter.isBlank()) {
            where += " AND (" + SUBJECT_COLUMN + " LIKE ? OR " + TOKEN_ID_COLUMN + " LIKE ? OR " + DESCRIPTION_COLUMN + " LIKE ?)";
            params.add("%" + filter + "%");
            params.add("%" + filter + "%");
            params.add("%" + filter + "%");
        }
        return where;
    }

    /**
     * Sorting always ends with created in the same direction, which matches the tie-break in
     * buildSearchTokensWhereClause. An unlisted column, or created itself, sorts by created alone.
     * Ascending adds no keyword.
     */
    private String buildSearchTokensQuery(String orderByCol, boolean descendingOrder, long limit, String where) {
        String direction = descendingOrder ? " DESC" : "";
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType()).select(ALL_COLUMN).from(TOKENS_TABLE).where(where);

        // A limit of zero or less adds no LIMIT.
        if (limit > 0) {
            queryWriter = queryWriter.limit(limit);
        }
        if (isValidColumn(orderByCol) && !orderByCol.equals(CREATED_COLUMN)) {
            return queryWriter.orderBy(orderByCol + direction + ", " + CREATED_COLUMN + direction).build();
        }

        return queryWriter.orderBy(CREATED_COLUMN + direction).build();
    }

    /**
     * Try-with-resources closes the ResultSet even if mapping a row throws; tokens keep the
     * query's row order.
     */
    private List<DbToken> executeSelectWithParams(String sql, List<Object> params) throws SQLException {
        List<DbToken> tokens = new ArrayList<>();
        try (ResultSet resultSet = jdbcHelper.executeSelect(sql, params.toArray())) {
            while (resultSet.next()) {
                tokens.add(getFromResultSet(resultSet));
            }
        }
        return tokens;
    }

    /**
     * The match is exact and case-sensitive, so "expiry" passes and "EXPIRY" fails; a blank name
     * is rejected before the split.
     */
    private boolean isValidColumn(String orderByCol) {
        return !orderByCol.isBlank() && Arrays.asList(ALL_COLUMN.replace(" ", "").split(",")).contains(orderByCol);
    }

    @Nonnull
    public List<DbToken> getAllTokens() throws SQLException {
        return tokensDaoHelper.getAll();
    }

    /**
     * @param limit Maximum number of results per batch.
     * @return List of tokens (limited size) ordered by token_id.
     */
    public List<DbToken> getAllTokensBatch(String cursor, long limit, boolean descendingOrder) throws SQLException {
        // Pages by token_id: a blank cursor returns the first page, and otherwise ids strictly
        // past the cursor in the chosen direction. Passing the last id of one page therefore
        // fetches the next page without repeats.
        List<Object> params = new ArrayList<>();
        String direction = descendingOrder ? " DESC" : " ASC";
        String orderBy = TOKEN_ID_COLUMN + direction;
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType()).select(ALL_COLUMN).from(TOKENS_TABLE).orderBy(orderBy).limit(limit);

        if(Strings.isNotBlank(cursor)){
            String where = TOKEN_ID_COLUMN + (descendingOrder ? " <" : " >") + " ?";
            queryWriter = queryWriter.where(where);
            params.add(cursor);
        }
        String sql = queryWriter.build();
        return executeSelectWithParams(sql, params);
    }

    /**
     * Sets the last use time unless the stored one is at or after notBefore.
     */
    public int updateLastUsed(String tokenId, long lastUsed, long notBefore) throws SQLException {
        // Returns the number of rows updated. That is 0 when the id is unknown or the stored time
        // is at or after notBefore. In SQL a NULL last_used compares as unknown, so such a row is
        // not updated either.
        return jdbcHelper.executeUpdate("UPDATE " + TOKENS_TABLE + " SET " + LAST_USED_COLUMN + " = ? WHERE "
                + TOKEN_ID_COLUMN + " = ? AND " + LAST_USED_COLUMN + " < ?", lastUsed, tokenId, notBefore);
    }

    public int deleteAllTokens() throws SQLException {
        return tokensDaoHelper.deleteAll();
    }

    /**
     * Removes only tokens with a positive expiry below the given time, so tokens stored with
     * expiry 0 remain. The refreshable flag picks whether rows with or without a refresh token are
     * deleted.
     */
    public int deleteAllTokensByExpiryAndRefreshable(long expiry, boolean refreshable) throws SQLException {
        String refreshablePredicate = refreshable ? "IS NOT NULL" : "IS NULL";
        String sql =  "DELETE FROM " + TOKENS_TABLE + " WHERE " + EXPIRY_COLUMN + " > 0 AND expiry < ? AND " + REFRESH_TOKEN_COLUMN + " " + refreshablePredicate;
        return jdbcHelper.executeUpdate(sql, expiry);
    }

    /**
     * Matches the username exactly and returns the number of rows deleted.
     */
    public int deleteAllTokensByUsername(String username) throws SQLException {
        String sql = "DELETE FROM " + TOKENS_TABLE + " WHERE " + USERNAME_COLUMN + "=? ";
        return jdbcHelper.executeUpdate(sql, username);
    }

    /**
     * Both values must match exactly; returns the number of rows deleted.
     */
    public int deleteAllTokensByUsernameAndScope(String username, String scope) throws SQLException {
        String sql = "DELETE FROM " + TOKENS_TABLE + " WHERE " + USERNAME_COLUMN + "=? AND " + SCOPE_COLUMN + " =?";
        return jdbcHelper.executeUpdate(sql, username, scope);
    }

    public int deleteAllTokensByUsernameAndType(String username, String type) throws SQLException {
        String sql = "DELETE FROM " + TOKENS_TABLE + " WHERE " + USERNAME_COLUMN + "=? AND " + TOKEN_TYPE_COLUMN + " =?";
        return jdbcHelper.executeUpdate(sql, username, type);
    }

    /**
     * Passes the ids as an array to the helper's paginated delete on token_id and returns its
     * count.
     */
    public int deleteAllTokensByIds(Collection<String> tokenIds) throws SQLException {
        return tokensDaoHelper.paginationDelete(TOKEN_ID_COLUMN, List.of(), Function.identity(), tokenIds.toArray());
    }

    /**
     * The pattern goes to LIKE unchanged, so any wildcards come from the caller. optionalUsername
     * must not be null because isBlank is called on it; a blank value skips the username test.
     */
    public List<DbToken> findTokensBySubjectDbPatternAndUsername(String subjectDbPattern, String optionalUsername) throws SQLException {
        List<Object> params = new LinkedList<>();
        String sql = "SELECT * FROM " + TOKENS_TABLE + " WHERE " + SUBJECT_COLUMN + " LIKE ?";
        params.add(subjectDbPattern);
        if (!optionalUsername.isBlank()) {
            sql += " AND " + USERNAME_COLUMN + " = ?";
            params.add(optionalUsername);
        }
        return tokensDaoHelper.findAllByQuery(sql, params.toArray());
    }

    public List<DbToken> findAllNonSessionTokensAboutToExpire(long minExpiry, long maxExpiry) throws SQLException{
        // Parameter order follows the placeholders: lower expiry bound, upper bound, then session
        // type. Both bounds are inclusive.
        List<Object> params = List.of(minExpiry, maxExpiry, TokenType.SESSION.getValue());
        QueryWriter queryWriter = new QueryWriter(jdbcHelper.getDbType())
                .select()
                .from(TOKENS_TABLE)
                .where("(" + USERNAME_COLUMN + " IS NOT NULL) AND (" + EXPIRY_COLUMN + " >= ? AND " + EXPIRY_COLUMN + " <= ?) AND (" + TOKEN_TYPE_COLUMN + " != ? OR " + TOKEN_TYPE_COLUMN + " IS NULL)");
        return tokensDaoHelper.findAllByQuery(queryWriter.build(), params.toArray());
    }

    private DbToken getFromResultSet(ResultSet resultSet) throws SQLException {
        // JDBC getLong returns 0 for SQL NULL, and negative values are clamped to 0. Expiry is
        // therefore never negative, and 0 is the value that the expiry = 0 test in
        // searchRevocableTokensByPattern looks for.
        long expiry = resultSet.getLong(EXPIRY_COLUMN);
        return DbToken.newInsecure(resultSet.getString(TOKEN_ID_COLUMN),
                resultSet.getString(SUBJECT_COLUMN),
                resultSet.getString(OWNER_COLUMN),
                resultSet.getLong(CREATED_COLUMN),
                expiry > 0 ? expiry : 0,
                resultSet.getString(REFRESH_TOKEN_COLUMN),
                resultSet.getString(SCOPE_COLUMN),
                resultSet.getString(USERNAME_COLUMN),
                resultSet.getString(TOKEN_TYPE_COLUMN),
                resultSet.getString(DESCRIPTION_COLUMN),
                resultSet.getString(PAYLOAD_COLUMN),
                resultSet.getString(HASHED_REFERENCE_COLUMN),
                resultSet.getString(PROJECT_KEY_COLUMN),
                resultSet.getLong(LAST_USED_COLUMN));
    }

    @Value
    private static class WhereStatement {
        String where;
        List<Object> params;
    }
}

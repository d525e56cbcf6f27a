/*
 * Lowercases, with Locale.ROOT, and trims every username in access_users. Rows whose names are
 * already in that form are not touched. Each changed name is checked against a set of all current
 * names. On a clash it gets the first free suffix _1, _2 and so on, and that name is then
 * reserved. The updates then run one row at a time by user_id, so no user is deleted.
 */
package org.jalrenor.access.server.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.flywaydb.core.api.migration.jdbc.JdbcMigration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lowercases all existing usernames.
 * This might cause conflicts where there are users with the same name but in different case.
 * Those conflicts will be handled.
 * No users will be removed.
 */
public class AbstractV3_7__LowercaseAllUsers implements JdbcMigration {

    private static final Logger log = LoggerFactory.getLogger(AbstractV3_7__LowercaseAllUsers.class);

    @Override
    public void migrate(Connection connection) throws Exception {
        List<Pair<Long, String>> results = DbMigrationUtils.readQuery(
                connection,
                resultSet -> Pair.of(resultSet.getLong("user_id"), resultSet.getString("username")),
                "SELECT * FROM access_users");
        log.info("Found {} rows in the access users table.", results.size());

        // The set starts with every original name, including ones already lowercase, so a renamed
        // user can never take a name that exists.
        Set<String> allUsers = results.stream().map(Pair::getRight).collect(Collectors.toSet());
        // The stream is lazy and sequential, so handleConflicts runs row by row during collect;
        // with "bob" already present, "Bob" becomes "bob_1" and a later "BOB" becomes "bob_2".
        List<Pair<Long, String>> toUpdate = results.stream()
                .filter(ucUserPair -> !ucUserPair.getRight().equals(ucUserPair.getRight().toLowerCase(Locale.ROOT).trim()))
                .map(ucUserPair -> Pair.of(ucUserPair.getLeft(), ucUserPair.getRight().toLowerCase(Locale.ROOT).trim()))
                .map(lcUserPair -> Pair.of(lcUserPair.getLeft(), handleConflicts(allUsers, lcUserPair.getRight())))
                .collect(Collectors.toList());
        log.info("{} results will be updated", toUpdate.size());

        toUpdate.forEach(idAndUsername -> doDbUpdate(connection, idAndUsername));
        log.info("Lowercase user migration finished successfully.");
    }

    /**
     * A SQLException is rethrown unchecked so it can leave the forEach lambda; it stops the
     * remaining updates, while an update count other than 1 only logs a warning.
     */
    private void doDbUpdate(Connection connection, Pair<Long, String> idAndUsername) {
        try {
            int res = DbMigrationUtils.executeUpdate(connection,
                    "UPDATE access_users SET username = ? WHERE user_id = ?",
                    idAndUsername.getRight(), idAndUsername.getLeft());
            if (res != 1) {
                log.warn("Update user to lowercase for user {} result was unexpected, updated {} rows instead of 1",
                        idAndUsername.getRight(), res);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not update user " + idAndUsername.getRight() +
                    " with id " + idAndUsername.getLeft(), e);
        }
    }

    private String handleConflicts(Set<String> allUsers, String username) {
        String newUsername = recursiveHandleConflicts(allUsers, username, username, 1);
        // reserve the chosen name so later users lowercased to the same name get a suffix
        allUsers.add(newUsername);
        return newUsername;
    }

    /**
     * The suffix is always added to the original name and never stacked: with "bob" and "bob_1"
     * taken, the result is "bob_2". Each taken suffix adds one level of recursion.
     */
    private String recursiveHandleConflicts(Set<String> allUsers, String originalUser, String usernameToCheck, int i) {
        return allUsers.contains(usernameToCheck)
                ? recursiveHandleConflicts(allUsers, originalUser, originalUser + "_" + i, i + 1)
                : usernameToCheck;
    }
}

/* Stand-in for the maker's common library: a list parsed from comma-separated text. */
package org.jalrenor.common;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Items are trimmed and empty items dropped, so " a, b,," gives [a, b].
 */
public class StringList extends ArrayList<String> {

    public StringList(String commaSeparated) {
        if (commaSeparated != null) {
            Arrays.stream(commaSeparated.split(","))
                    .map(String::trim)
                    .filter(item -> !item.isEmpty())
                    .forEach(this::add);
        }
    }
}

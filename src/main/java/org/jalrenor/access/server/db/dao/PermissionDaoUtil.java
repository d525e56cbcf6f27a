/*
 * Builds functions that put fixed values in front of a parameter array, returning a new array and
 * leaving the input array unchanged.
 */
package org.jalrenor.access.server.db.dao;

import java.util.function.UnaryOperator;

public class PermissionDaoUtil {

    /**
     * For arg1 7 and arg2 "x", params [a, b] become [7, "x", a, b]; an empty params still gets
     * both values.
     */
    public static UnaryOperator<Object[]> buildDecoratorForTwoArgs(long arg1, String arg2) {
        return params -> {
            Object[] result = new Object[params.length + 2];
            result[0] = arg1;
            result[1] = arg2;
            System.arraycopy(params, 0, result, 2, params.length);
            return result;
        };
    }

    public static UnaryOperator<Object[]> buildDecorator(String arg) {
        return params -> {
            // An empty array is returned as is, with no prefix; with arg "u", ["k"] becomes ["u",
            // "k"].
            if (params.length == 0) {
                return params;
            }
            Object[] result = new Object[params.length + 1];
            result[0] = arg;
            System.arraycopy(params, 0, result, 1, params.length);
            return result;
        };
    }
}

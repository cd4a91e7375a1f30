package com.privaza.utils;

/** Helpers to build SQL selections and their arguments. */
public final class SQLUtils {

    private SQLUtils() {
    }

    /** Builds "a = ? AND b = ?" for the given columns. */
    public static String concatSelections(String... columns) {
        // ("a", "b") gives "a = ? AND b = ?". With no columns there is no selection text at all.
        final StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(column).append(" = ?");
        }
        return sb.toString();
    }

    /** Selection arguments matching {@link #concatSelections(String...)}. */
    public static String[] concatArgs(long... values) {
        // One argument per value, in the order the columns were given to concatSelections. The two
        // counts must match.
        final String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /** Name of a view column, e.g. ("w", "period_id") gives "w_period_id". */
    public static String constructViewItemName(String tableAlias, String column) {
        return tableAlias + "_" + column;
    }
}

// Stand-in for the outside name-matching library's name query defaults.
package com.dorrolia.rni.index;

public final class NameIndexQuery {
    /**
     * Share of the window that is scored.
     */
    public static final double DEFAULT_THINGS_TO_CHECK_ALLOWANCE = 1.0d;

    /**
     * Lowest incoming score that is scored.
     */
    public static final double DEFAULT_SCORE_TO_CHECK_RESTRICTION = 0.0d;

    private NameIndexQuery() {
    }
}

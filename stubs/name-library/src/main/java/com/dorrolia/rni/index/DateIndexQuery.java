// Stand-in for the outside name-matching library's query for a date.
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.date.DateSpec;

public class DateIndexQuery {
    private final DateSpec date;

    public DateIndexQuery(DateSpec date) {
        this.date = date;
    }

    public DateSpec getDate() {
        return date;
    }
}

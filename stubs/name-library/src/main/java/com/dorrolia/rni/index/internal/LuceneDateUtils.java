// Stand-in for the outside name-matching library's mapping of dates to index sub-fields.
package com.dorrolia.rni.index.internal;

import com.dorrolia.rni.index.DateIndexQuery;
import com.dorrolia.rni.match.date.DateSpec;

import java.util.ArrayList;
import java.util.List;

public final class LuceneDateUtils {
    private LuceneDateUtils() {
    }

    /**
     * One sub-field value for each known part of the date.
     */
    public static List<DateFieldSpec> deriveFieldsForDate(DateSpec date) {
        List<DateFieldSpec> fields = new ArrayList<>();
        if (date.isYearSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.YEAR, date.getYear()));
        }
        if (date.isMonthSpecified()) {
            fields.add(new DateFieldSpec(IndexFields.MONTH, date.getMonth()));
        }
        if (date.isDaySpecified()) {
            fields.add(new DateFieldSpec(IndexFields.DAY, date.getDay()));
        }
        return fields;
    }

    /**
     * A query that requires each known part of the query date.
     */
    public static QuerySpec buildQuerySpec(DateIndexQuery query) {
        return new QuerySpec(deriveFieldsForDate(query.getDate()));
    }
}

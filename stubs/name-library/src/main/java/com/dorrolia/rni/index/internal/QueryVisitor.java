// Stand-in for the outside name-matching library's visitor that turns a query spec into a query.
package com.dorrolia.rni.index.internal;

import java.util.List;

public interface QueryVisitor<T> {
    /**
     * The query that matches every one of the sub-field values.
     */
    T visit(List<DateFieldSpec> fields);
}

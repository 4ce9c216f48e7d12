// Stand-in for the outside name-matching library's query on the index sub-fields of a date.
package com.dorrolia.rni.index.internal;

import java.util.List;

public class QuerySpec {
    private final List<DateFieldSpec> fields;

    public QuerySpec(List<DateFieldSpec> fields) {
        this.fields = fields;
    }

    public <T> T accept(QueryVisitor<T> visitor) {
        return visitor.visit(fields);
    }
}

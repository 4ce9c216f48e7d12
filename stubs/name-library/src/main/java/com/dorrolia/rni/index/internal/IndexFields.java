// Stand-in for the outside name-matching library's index sub-fields of a date.
package com.dorrolia.rni.index.internal;

public enum IndexFields {
    YEAR("year"),
    MONTH("month"),
    DAY("day");

    private final String fieldName;

    IndexFields(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }
}

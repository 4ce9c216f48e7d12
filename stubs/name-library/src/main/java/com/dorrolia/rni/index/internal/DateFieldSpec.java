// Stand-in for the outside name-matching library's value of one index sub-field of a date.
package com.dorrolia.rni.index.internal;

/**
 * A sub-field and its value: an int, or a string for a binary (keyword) sub-field.
 */
public class DateFieldSpec {
    private final IndexFields field;
    private final Object value;

    public DateFieldSpec(IndexFields field, Object value) {
        this.field = field;
        this.value = value;
    }

    public IndexFields getField() {
        return field;
    }

    public boolean isBinary() {
        return value instanceof String;
    }

    public String getBinaryValue() {
        return (String) value;
    }

    public int getIntValue() {
        return (Integer) value;
    }
}

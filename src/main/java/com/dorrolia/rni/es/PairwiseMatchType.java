package com.dorrolia.rni.es;

import java.util.EnumSet;
import java.util.Set;

/**
 * Enumeration of the _different_ datatypes pairwise can handle.
 */
public enum PairwiseMatchType {
    /**
     * The ES field type for an RNI name.
     */
    RNI_NAME,

    /**
     * An RNI date.
     */
    RNI_DATE,

    /**
     * A normal java date.
     */
    DATE,

    /**
     * The ES field type for specific-valued strings.
     */
    KEYWORD,

    /**
     * The ES field type for full-text, analyzed strings.
     */
    TEXT,

    /**
     * Anything else we want properties from.
     */
    STRING,

    /**
     * Standard ES field type.
     */
    INTEGER,

    /**
     * Standard ES field type.
     */
    LONG,

    /**
     * Standard ES field type.
     */
    SHORT,

    /**
     * Standard ES field type.
     */
    DOUBLE,

    /**
     * Standard ES field type.
     */
    FLOAT,

    /**
     * Standard ES boolean field type.
     */
    BOOLEAN,

    /**
     * Standard ES geo point field type.
     */
    GEO_POINT;


    /**
     * RNI_NAME, BOOLEAN and GEO_POINT are in none of these sets, so all three predicates return
     * false for them.
     */
    private static final Set<PairwiseMatchType> IS_STRING =
            EnumSet.of(KEYWORD, TEXT, STRING);
    private static final Set<PairwiseMatchType> IS_NUMBER =
            EnumSet.of(INTEGER, LONG, SHORT, DOUBLE, FLOAT);
    private static final Set<PairwiseMatchType> IS_DATE =
            EnumSet.of(RNI_DATE, DATE);

    /**
     * Properties based on string-ness.
     * @return true for any string.
     */
    public boolean isString() {
        // KEYWORD, TEXT and STRING are the string types; a new string type has to be added to
        // IS_STRING, or this returns false for it.
        return IS_STRING.contains(this);
    }


    /**
     * @return true for numbers.
     */
    public boolean isNumber() {
        return IS_NUMBER.contains(this);
    }

    /**
     * @return true for normal and RNI dates.
     */
    public boolean isDate() {
        return IS_DATE.contains(this);
    }

}

package com.dorrolia.rni.es;

/**
 * An rni-elastic date: the date text as it was given.
 */
public class Date {
    private final String data;

    public Date(String data) {
        this.data = data;
    }

    public String dataToString() {
        return data;
    }
}

// Stand-in for the outside name-matching library's token of a matched name.
package com.dorrolia.rni.match.internal;

public class MatchResultToken {
    private final String data;
    private final int field;
    private final String originalData;
    private final int spanStart;
    private final int spanEnd;
    private final String type;
    private final double weight;

    public MatchResultToken(String data, int field, String originalData, int spanStart, int spanEnd, String type,
                            double weight) {
        this.data = data;
        this.field = field;
        this.originalData = originalData;
        this.spanStart = spanStart;
        this.spanEnd = spanEnd;
        this.type = type;
        this.weight = weight;
    }

    public String getData() {
        return data;
    }

    public int getField() {
        return field;
    }

    public String getOriginalData() {
        return originalData;
    }

    public int getSpanStart() {
        return spanStart;
    }

    public int getSpanEnd() {
        return spanEnd;
    }

    public String getType() {
        return type;
    }

    public double getWeight() {
        return weight;
    }
}

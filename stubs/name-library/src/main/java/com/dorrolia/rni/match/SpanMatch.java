// Stand-in for the outside name-matching library's pair of matched token spans.
package com.dorrolia.rni.match;

public class SpanMatch {
    private final Span leftSpan;
    private final Span rightSpan;
    private final String reason;

    public SpanMatch(Span leftSpan, Span rightSpan, String reason) {
        this.leftSpan = leftSpan;
        this.rightSpan = rightSpan;
        this.reason = reason;
    }

    public Span getLeftSpan() {
        return leftSpan;
    }

    public Span getRightSpan() {
        return rightSpan;
    }

    public String getReason() {
        return reason;
    }
}

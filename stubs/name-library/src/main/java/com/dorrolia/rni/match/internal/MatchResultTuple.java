// Stand-in for the outside name-matching library's scored pair of left and right token spans.
package com.dorrolia.rni.match.internal;

public class MatchResultTuple {
    private final double originalScore;
    private final double packingScore;
    private final double score;
    private final String reason;
    private final int leftIndex0;
    private final int leftIndex1;
    private final int rightIndex0;
    private final int rightIndex1;

    public MatchResultTuple(double originalScore, double packingScore, double score, String reason,
                            int leftIndex0, int leftIndex1, int rightIndex0, int rightIndex1) {
        this.originalScore = originalScore;
        this.packingScore = packingScore;
        this.score = score;
        this.reason = reason;
        this.leftIndex0 = leftIndex0;
        this.leftIndex1 = leftIndex1;
        this.rightIndex0 = rightIndex0;
        this.rightIndex1 = rightIndex1;
    }

    public double getOriginalScore() {
        return originalScore;
    }

    public double getPackingScore() {
        return packingScore;
    }

    public double getScore() {
        return score;
    }

    public String getReason() {
        return reason;
    }

    public int getLeftIndex0() {
        return leftIndex0;
    }

    public int getLeftIndex1() {
        return leftIndex1;
    }

    public int getRightIndex0() {
        return rightIndex0;
    }

    public int getRightIndex1() {
        return rightIndex1;
    }
}

// Stand-in for the outside name-matching library's result of matching two dates.
package com.dorrolia.rni.match.internal;

import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;

import java.util.Map;

public class DateMatchResult {
    private final double score;
    private final String type;
    private final double preSwapPenaltyScore;
    private final double swapPenaltyFactor;
    private final double preFinalBiasScore;
    private final double finalBias;
    private final Map<String, Double> components;
    private final JsonExplainInfo explainInfo;

    public DateMatchResult(double score, String type, double preSwapPenaltyScore, double swapPenaltyFactor,
                           double preFinalBiasScore, double finalBias, Map<String, Double> components,
                           JsonExplainInfo explainInfo) {
        this.score = score;
        this.type = type;
        this.preSwapPenaltyScore = preSwapPenaltyScore;
        this.swapPenaltyFactor = swapPenaltyFactor;
        this.preFinalBiasScore = preFinalBiasScore;
        this.finalBias = finalBias;
        this.components = components;
        this.explainInfo = explainInfo;
    }

    public double getScore() {
        return score;
    }

    public String getType() {
        return type;
    }

    public double getPreSwapPenaltyScore() {
        return preSwapPenaltyScore;
    }

    public double getSwapPenaltyFactor() {
        return swapPenaltyFactor;
    }

    public double getPreFinalBiasScore() {
        return preFinalBiasScore;
    }

    public double getFinalBias() {
        return finalBias;
    }

    /**
     * The score of each compared part of the dates, by part.
     */
    public Map<String, Double> getComponents() {
        return components;
    }

    public JsonExplainInfo getExplainInfo() {
        return explainInfo;
    }
}

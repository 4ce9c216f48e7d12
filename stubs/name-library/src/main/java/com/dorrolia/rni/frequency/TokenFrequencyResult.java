// Stand-in for the outside name-matching library's frequency of one name token.
package com.dorrolia.rni.frequency;

import java.util.List;

public class TokenFrequencyResult {
    private final String token;
    private final double frequency;
    private final String error;
    private final FrequencyScoreExplainInfo frequencyScoreExplainInfo;

    public TokenFrequencyResult(String token, double frequency, String error,
                                FrequencyScoreExplainInfo frequencyScoreExplainInfo) {
        this.token = token;
        this.frequency = frequency;
        this.error = error;
        this.frequencyScoreExplainInfo = frequencyScoreExplainInfo;
    }

    public String getToken() {
        return token;
    }

    public double getFrequency() {
        return frequency;
    }

    public String getError() {
        return error;
    }

    public FrequencyScoreExplainInfo getFrequencyScoreExplainInfo() {
        return frequencyScoreExplainInfo;
    }

    /**
     * The parameters that went into a frequency.
     */
    public record FrequencyScoreExplainInfo(List<FrequencyScoreParameterInfo> getParameters) {
    }
}

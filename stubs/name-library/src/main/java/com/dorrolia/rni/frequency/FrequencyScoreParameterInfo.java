// Stand-in for the outside name-matching library's parameter used for a token frequency.
package com.dorrolia.rni.frequency;

public class FrequencyScoreParameterInfo {
    private final String parameterName;
    private final String parameterValue;

    public FrequencyScoreParameterInfo(String parameterName, String parameterValue) {
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }
}

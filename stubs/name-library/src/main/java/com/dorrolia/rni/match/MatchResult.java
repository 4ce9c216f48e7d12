// Stand-in for the outside name-matching library's result of matching two names.
package com.dorrolia.rni.match;

import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;

import java.util.List;

public class MatchResult {
    private final double score;
    private final String type;
    private final double avgMatchedTokenLMBinLeft;
    private final double avgMatchedTokenLMBinRight;
    private final List<SpanMatch> spanMatches;
    private final List<MatchResultAnnotation> annotations;
    private final List<MatchResultToken> leftTokens;
    private final List<MatchResultToken> rightTokens;
    private final List<MatchResultTuple> finalTuples;
    private final List<MatchResultTuple> otherTuples;
    private final String debugInfo;
    private final JsonExplainInfo explainInfo;

    public MatchResult(double score, String type, double avgMatchedTokenLMBinLeft, double avgMatchedTokenLMBinRight,
                       List<SpanMatch> spanMatches, List<MatchResultAnnotation> annotations,
                       List<MatchResultToken> leftTokens, List<MatchResultToken> rightTokens,
                       List<MatchResultTuple> finalTuples, List<MatchResultTuple> otherTuples,
                       String debugInfo, JsonExplainInfo explainInfo) {
        this.score = score;
        this.type = type;
        this.avgMatchedTokenLMBinLeft = avgMatchedTokenLMBinLeft;
        this.avgMatchedTokenLMBinRight = avgMatchedTokenLMBinRight;
        this.spanMatches = spanMatches;
        this.annotations = annotations;
        this.leftTokens = leftTokens;
        this.rightTokens = rightTokens;
        this.finalTuples = finalTuples;
        this.otherTuples = otherTuples;
        this.debugInfo = debugInfo;
        this.explainInfo = explainInfo;
    }

    public double getScore() {
        return score;
    }

    public String getType() {
        return type;
    }

    public double getAvgMatchedTokenLMBinLeft() {
        return avgMatchedTokenLMBinLeft;
    }

    public double getAvgMatchedTokenLMBinRight() {
        return avgMatchedTokenLMBinRight;
    }

    public List<SpanMatch> getSpanMatches() {
        return spanMatches;
    }

    public List<MatchResultAnnotation> getAnnotations() {
        return annotations;
    }

    public List<MatchResultToken> getLeftTokens() {
        return leftTokens;
    }

    public List<MatchResultToken> getRightTokens() {
        return rightTokens;
    }

    public List<MatchResultTuple> getFinalTuples() {
        return finalTuples;
    }

    public List<MatchResultTuple> getOtherTuples() {
        return otherTuples;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public JsonExplainInfo getExplainInfo() {
        return explainInfo;
    }
}

// Stand-in for the outside name-matching library's scorer of name pairs and date pairs.
package com.dorrolia.rni.match;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.rni.frequency.NameFrequency;
import com.dorrolia.rni.index.ImpossibleNameContentException;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.index.internal.StopPatterns;
import com.dorrolia.rni.index.internal.TokenScoreOverride;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;

/**
 * Names: the normalized tokens of both names, stopwords removed, are paired greedily by score
 * (a token override, else Jaro-Winkler); pairs below tokenMatchThreshold stay unmatched, and the
 * score is twice the sum of the matched pairs' scores over the number of tokens. Dates: year, month
 * and day are compared, a day/month swap is scored with a penalty, and a final bias is added.
 */
public class MatchScorer {
    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();

    public MatchResult getResult(Name name1, Name name2, boolean debugInfo, boolean explainInfo)
            throws NameMatchingException {
        return getResult(name1, name2, null, debugInfo, explainInfo);
    }

    public MatchResult getResult(Name name1, Name name2, ParameterUniverse universe, boolean debugInfo,
                                 boolean explainInfo) throws NameMatchingException {
        Name left;
        Name right;
        try {
            left = name1.obtainCompletedName();
            right = name2.obtainCompletedName();
        } catch (ImpossibleNameContentException e) {
            throw new NameMatchingException("Cannot match " + name1 + " with " + name2, e);
        }
        String lang1 = left.getLanguage().ISO639_3();
        String lang2 = right.getLanguage().ISO639_3();
        ParameterProfile params = new ParameterProfile(universe, lang1 + "_" + lang2);
        double threshold = params.getDouble("tokenMatchThreshold");
        List<MatchResultToken> leftTokens = tokens(left);
        List<MatchResultToken> rightTokens = tokens(right);

        List<MatchResultTuple> candidates = new ArrayList<>();
        List<MatchResultAnnotation> annotations = new ArrayList<>();
        for (int i = 0; i < leftTokens.size(); i++) {
            for (int j = 0; j < rightTokens.size(); j++) {
                String a = leftTokens.get(i).getData();
                String b = rightTokens.get(j).getData();
                double original = JARO_WINKLER.apply(a, b);
                Double override = TokenScoreOverride.lookup(lang1, lang2, left.getEntityType(), a, b);
                if (override != null) {
                    annotations.add(new MatchResultAnnotation("TOKEN_OVERRIDE", a + "/" + b, original, override));
                }
                double score = override != null ? override : original;
                String reason = override != null ? "OVERRIDE" : a.equals(b) ? "EXACT" : "JARO_WINKLER";
                candidates.add(new MatchResultTuple(original, score, score, reason, i, i + 1, j, j + 1));
            }
        }
        candidates.sort(Comparator.comparingDouble(MatchResultTuple::getScore).reversed());

        List<MatchResultTuple> finalTuples = new ArrayList<>();
        List<MatchResultTuple> otherTuples = new ArrayList<>();
        List<SpanMatch> spanMatches = new ArrayList<>();
        boolean[] leftUsed = new boolean[leftTokens.size()];
        boolean[] rightUsed = new boolean[rightTokens.size()];
        double matched = 0;
        double leftBins = 0;
        double rightBins = 0;
        for (MatchResultTuple tuple : candidates) {
            int i = tuple.getLeftIndex0();
            int j = tuple.getRightIndex0();
            if (tuple.getScore() >= threshold && !leftUsed[i] && !rightUsed[j]) {
                leftUsed[i] = true;
                rightUsed[j] = true;
                matched += tuple.getScore();
                leftBins += NameFrequency.bin(lang1, leftTokens.get(i).getData());
                rightBins += NameFrequency.bin(lang2, rightTokens.get(j).getData());
                finalTuples.add(tuple);
                spanMatches.add(new SpanMatch(new Span(i, i + 1), new Span(j, j + 1), tuple.getReason()));
            } else {
                otherTuples.add(tuple);
            }
        }
        int tokenCount = leftTokens.size() + rightTokens.size();
        double score = tokenCount == 0 ? 0 : 2 * matched / tokenCount;
        int pairs = Math.max(finalTuples.size(), 1);

        String debug = debugInfo ? String.format("left=%s right=%s threshold=%s matched=%d score=%s",
                tokenTexts(leftTokens), tokenTexts(rightTokens), threshold, finalTuples.size(), score) : null;
        JsonExplainInfo explain = null;
        if (explainInfo) {
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("score", score);
            tree.put("leftTokens", tokenTexts(leftTokens));
            tree.put("rightTokens", tokenTexts(rightTokens));
            List<Map<String, Object>> pairsExplained = new ArrayList<>();
            for (MatchResultTuple tuple : finalTuples) {
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("left", leftTokens.get(tuple.getLeftIndex0()).getData());
                pair.put("right", rightTokens.get(tuple.getRightIndex0()).getData());
                pair.put("score", tuple.getScore());
                pair.put("reason", tuple.getReason());
                pairsExplained.add(pair);
            }
            tree.put("matchedTokens", pairsExplained);
            tree.put("parameters", Map.of("tokenMatchThreshold", threshold));
            explain = new JsonExplainInfo(tree);
        }
        return new MatchResult(score, "NAME", leftBins / pairs, rightBins / pairs, spanMatches, annotations,
                leftTokens, rightTokens, finalTuples, otherTuples, debug, explain);
    }

    /**
     * The normalized tokens of each field of the name, less its stopwords.
     */
    private static List<MatchResultToken> tokens(Name name) {
        String[] fields = name.getFieldedData() != null ? name.getFieldedData() : new String[] {name.getData()};
        List<MatchResultToken> tokens = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<Integer> fieldOfToken = new ArrayList<>();
        for (int field = 0; field < fields.length; field++) {
            for (String token : NameStringNormalizer.tokenize(NameStringNormalizer.normalize(fields[field],
                    name.getLanguage(), name.getScript(), name.getEntityType()))) {
                texts.add(token);
                fieldOfToken.add(field);
            }
        }
        List<String> kept = StopPatterns.strip(texts, name.getLanguage().ISO639_3(), name.getEntityType());
        int dropped = texts.size() - kept.size();
        for (int i = 0; i < kept.size(); i++) {
            int field = fieldOfToken.get(Math.min(i + dropped, fieldOfToken.size() - 1));
            tokens.add(new MatchResultToken(kept.get(i), field, fields[field], i, i + 1, "TOKEN", 1.0));
        }
        return tokens;
    }

    private static List<String> tokenTexts(List<MatchResultToken> tokens) {
        return tokens.stream().map(MatchResultToken::getData).toList();
    }

    public DateMatchResult getResult(DateSpec date1, DateSpec date2, boolean debugInfo, boolean explainInfo) {
        return getResult(date1, date2, null, debugInfo, explainInfo);
    }

    public DateMatchResult getResult(DateSpec date1, DateSpec date2, ParameterUniverse universe, boolean debugInfo,
                                     boolean explainInfo) {
        ParameterProfile params = new ParameterProfile(universe, ParameterProfile.DEFAULT_PROFILE);
        double yearPenalty = params.getDouble("dateYearDifferencePenalty");
        double swapPenaltyFactor = params.getDouble("dateSwapPenaltyFactor");
        double finalBias = params.getDouble("dateFinalBias");

        Map<String, Double> components = dateComponents(date1.getYear(), date1.getMonth(), date1.getDay(), date2,
                yearPenalty);
        double preSwapPenaltyScore = weighted(components);
        double preFinalBiasScore = preSwapPenaltyScore;
        if (date1.isMonthSpecified() && date1.isDaySpecified() && !date1.getMonth().equals(date1.getDay())) {
            Map<String, Double> swapped = dateComponents(date1.getYear(), date1.getDay(), date1.getMonth(), date2,
                    yearPenalty);
            preFinalBiasScore = Math.max(preSwapPenaltyScore, weighted(swapped) * swapPenaltyFactor);
        }
        double score = Math.max(0, Math.min(1, preFinalBiasScore + finalBias));
        JsonExplainInfo explain = null;
        if (explainInfo) {
            Map<String, Object> tree = new LinkedHashMap<>();
            tree.put("score", score);
            tree.put("components", components);
            tree.put("preSwapPenaltyScore", preSwapPenaltyScore);
            tree.put("preFinalBiasScore", preFinalBiasScore);
            tree.put("parameters", Map.of("dateYearDifferencePenalty", yearPenalty,
                    "dateSwapPenaltyFactor", swapPenaltyFactor, "dateFinalBias", finalBias));
            explain = new JsonExplainInfo(tree);
        }
        return new DateMatchResult(score, "DATE", preSwapPenaltyScore, swapPenaltyFactor, preFinalBiasScore,
                finalBias, components, explain);
    }

    /**
     * The score of each part known on both sides: 1 when equal; a year loses yearPenalty a year of
     * difference, a month or day scores 0 when different.
     */
    private static Map<String, Double> dateComponents(Integer year, Integer month, Integer day, DateSpec other,
                                                      double yearPenalty) {
        Map<String, Double> components = new LinkedHashMap<>();
        if (year != null && other.getYear() != null) {
            components.put("year", Math.max(0, 1 - Math.abs(year - other.getYear()) * yearPenalty));
        }
        if (month != null && other.getMonth() != null) {
            components.put("month", month.equals(other.getMonth()) ? 1.0 : 0.0);
        }
        if (day != null && other.getDay() != null) {
            components.put("day", day.equals(other.getDay()) ? 1.0 : 0.0);
        }
        return components;
    }

    /**
     * Year weighs half, month and day a quarter each, over the parts present; no part scores 0.
     */
    private static double weighted(Map<String, Double> components) {
        double sum = 0;
        double weights = 0;
        for (Map.Entry<String, Double> component : components.entrySet()) {
            double weight = component.getKey().equals("year") ? 0.5 : 0.25;
            sum += weight * component.getValue();
            weights += weight;
        }
        return weights == 0 ? 0 : sum / weights;
    }
}

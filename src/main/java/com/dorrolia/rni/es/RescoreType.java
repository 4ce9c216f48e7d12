/*
 * Maps pairs of values to similarities, choosing the method by match type. Names and dates go to
 * the match scorer with default parameters. Strings use Jaro-Winkler, numbers use a relative
 * difference, booleans use equality, and geo points decay with arc distance.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.date.DateSpec;

import org.apache.commons.text.similarity.JaroWinklerSimilarity;
import org.elasticsearch.common.geo.GeoDistance;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.unit.DistanceUnit;

/**
 * Similarities in [0, 1] of plain values, 1 for equal values.
 */
public final class RescoreType {
    /**
     * One shared instance is used for every string comparison.
     */
    private static final JaroWinklerSimilarity JARO_WINKLER = new JaroWinklerSimilarity();

    private RescoreType() {
    }

    /**
     * The similarity of two values of the match type, as the pairwise match endpoint scores them
     * with the default parameters.
     */
    public static double score(PairwiseMatchType matchType, Object data1, Object data2) throws NameMatchingException {
        // The scorer is looked up on every call; only names and dates use it.
        MatchScorer scorer = MatchScorerService.findMatchScorer();
        if (matchType == PairwiseMatchType.RNI_NAME) {
            return scorer.getResult((Name) data1, (Name) data2, false, false).getScore();
        } else if (matchType.isDate()) {
            return scorer.getResult((DateSpec) data1, (DateSpec) data2, false, false).getScore();
        } else if (matchType.isString()) {
            return scoreStrings((String) data1, (String) data2);
        } else if (matchType.isNumber()) {
            return scoreNumbers((Number) data1, (Number) data2);
        } else if (matchType == PairwiseMatchType.BOOLEAN) {
            return scoreBooleans((Boolean) data1, (Boolean) data2);
        }
        // Every match type not handled above is treated as a geo point.
        return scoreGeoPoints((GeoPoint) data1, (GeoPoint) data2);
    }

    public static double scoreStrings(String data1, String data2) {
        return JARO_WINKLER.apply(data1, data2);
    }

    /**
     * One less the difference over the sum of the magnitudes: 5 and 10 give 2/3.
     */
    public static double scoreNumbers(Number data1, Number data2) {
        double a = data1.doubleValue();
        double b = data2.doubleValue();
        // The equality check covers 0 and 0, which would otherwise divide 0 by 0. Opposite values
        // such as -3 and 3 give 1 - 6/6 = 0.
        return a == b ? 1.0 : 1.0 - Math.abs(a - b) / (Math.abs(a) + Math.abs(b));
    }

    public static double scoreBooleans(Boolean data1, Boolean data2) {
        return data1.equals(data2) ? 1.0 : 0.0;
    }

    /**
     * Halves with every 100 km between the points.
     */
    public static double scoreGeoPoints(GeoPoint point1, GeoPoint point2) {
        double km = GeoDistance.ARC.calculate(point1.lat(), point1.lon(), point2.lat(), point2.lon(),
                DistanceUnit.KILOMETERS);
        // 0 km gives 1, 50 km gives about 0.707, and 200 km gives 0.25; the score approaches 0 but
        // never reaches it.
        return Math.pow(0.5, km / 100);
    }
}

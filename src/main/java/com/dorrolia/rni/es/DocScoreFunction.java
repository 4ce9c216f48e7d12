/*
 * Combines per-field score functions into one document score, the weighted mean of the fields'
 * scores. For each segment, getLeafScoreFunction builds every child leaf function up front, and
 * score asks each child in list order and divides the weighted sum by the sum of the weights. The
 * nested ValueScoreFunction is the child used for fields of types other than the RNI types: it
 * reads the document source at each of the field's source paths and keeps the best similarity that
 * RescoreType computes for the field's type. The functions list and the weights array run in
 * parallel by index.
 */
package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.elasticsearch.common.geo.GeoUtils;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.search.lookup.Source;

/**
 * Scores a document by the weighted mean of the scores of its fields.
 */
public class DocScoreFunction extends ScoreFunction {

    /**
     * functions.get(i) is weighted by weights[i], so the two must have the same length.
     */
    private final List<ScoreFunction> functions;
    private final double[] weights;

    public DocScoreFunction(List<ScoreFunction> functions, double[] weights) {
        super(CombineFunction.REPLACE);
        this.functions = functions;
        this.weights = weights;
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) throws IOException {
        LeafScoreFunction[] leaves = new LeafScoreFunction[functions.size()];
        for (int i = 0; i < leaves.length; i++) {
            // The child leaves are created once per segment, so each keeps its own per-segment
            // state across score calls.
            leaves[i] = functions.get(i).getLeafScoreFunction(ctx);
        }
        return new LeafScoreFunction() {
            @Override
            public double score(int docId, float subQueryScore) throws IOException {
                double sum = 0;
                double total = 0;
                for (int i = 0; i < leaves.length; i++) {
                    sum += weights[i] * leaves[i].score(docId, subQueryScore);
                    total += weights[i];
                }
                // Scores 1.0 and 0.5 with weights 2 and 1 give (2*1.0 + 1*0.5) / 3 = 0.8333.
                return sum / total;
            }

            @Override
            public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
                // Each child explains itself, and these explanations become the details of the
                // mean's explanation. The score call below scores every child again.
                Explanation[] details = new Explanation[leaves.length];
                for (int i = 0; i < leaves.length; i++) {
                    details[i] = leaves[i].explainScore(docId, subQueryScore);
                }
                return Explanation.match((float) score(docId, subQueryScore.getValue().floatValue()),
                        "weighted mean of field scores with weights " + Arrays.toString(weights), details);
            }
        };
    }

    @Override
    public boolean needsScores() {
        // True if any child needs the sub-query score; every child is handed the same
        // subQueryScore.
        return functions.stream().anyMatch(ScoreFunction::needsScores);
    }

    @Override
    protected boolean doEquals(ScoreFunction other) {
        DocScoreFunction that = (DocScoreFunction) other;
        // Arrays.equals compares the weight values, and List.equals relies on each child
        // function's equals.
        return functions.equals(that.functions) && Arrays.equals(weights, that.weights);
    }

    @Override
    protected int doHashCode() {
        return Objects.hash(functions, Arrays.hashCode(weights));
    }

    /**
     * Scores a field that is not an RNI type by the best similarity between the query value and the
     * field's values in the document source, read at the field's source paths (a multi-field's
     * parent, an alias's target, the fields copied to it).
     */
    static class ValueScoreFunction extends ScoreFunction {
        private final String field;
        /**
         * The source paths read for the field; values found at all of them compete for the best
         * score.
         */
        private final Set<String> paths;
        private final PairwiseMatchType type;
        private final Object value;
        private final SearchExecutionContext context;

        ValueScoreFunction(String field, Set<String> paths, PairwiseMatchType type, Object value,
                           SearchExecutionContext context) {
            super(CombineFunction.REPLACE);
            this.field = field;
            this.paths = paths;
            this.type = type;
            this.value = value;
            this.context = context;
        }

        @Override
        public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
            return new LeafScoreFunction() {
                @Override
                public double score(int docId, float subQueryScore) throws IOException {
                    // The source is looked up again for each scored document.
                    Source source = context.lookup().getSource(ctx, docId);
                    double best = 0;
                    for (String path : paths) {
                        // extractValue returns the null default for a missing path. asList wraps
                        // that null into a one-element list, and the null check then skips it, so
                        // a missing path adds nothing.
                        for (Object docValue : asList(source.extractValue(path, null))) {
                            if (docValue != null) {
                                best = Math.max(best, similarity(docValue));
                            }
                        }
                    }
                    return best;
                }

                @Override
                public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
                    // The score is computed again with a sub-query score of 0, which score
                    // ignores.
                    return Explanation.match((float) score(docId, 0), type + " similarity of [" + field + "] to [" + value + "]");
                }
            };
        }

        /**
         * The values of a source field; a geo point given as [lon, lat] is one value.
         */
        private List<?> asList(Object values) {
            // A list counts as several values, except for a geo point in [lon, lat] array form,
            // recognized by its numeric first element. [13.4, 52.5] stays one value, while [[13.4,
            // 52.5], [2.3, 48.9]] or a list of strings gives one value per element, and a value
            // that is not a list is wrapped as one.
            if (values instanceof List<?> list
                    && !(type == PairwiseMatchType.GEO_POINT && !list.isEmpty() && list.get(0) instanceof Number)) {
                return list;
            }
            return Collections.singletonList(values);
        }

        private double similarity(Object docValue) {
            // Both values are converted through their text form. A string "12" and a number 12
            // both score as 12.0 for a number type, and non-numeric text throws
            // NumberFormatException. Boolean.valueOf reads anything other than "true" (in any
            // case) as false. Every type that is not a string, number or boolean type is scored as
            // a geo point.
            if (type.isString()) {
                return RescoreType.scoreStrings(value.toString(), docValue.toString());
            } else if (type.isNumber()) {
                return RescoreType.scoreNumbers(Double.valueOf(value.toString()), Double.valueOf(docValue.toString()));
            } else if (type == PairwiseMatchType.BOOLEAN) {
                return RescoreType.scoreBooleans(Boolean.valueOf(value.toString()), Boolean.valueOf(docValue.toString()));
            }
            return RescoreType.scoreGeoPoints(GeoUtils.parseGeoPoint(value, true), GeoUtils.parseGeoPoint(docValue, true));
        }

        @Override
        public boolean needsScores() {
            return false;
        }

        @Override
        protected boolean doEquals(ScoreFunction other) {
            ValueScoreFunction that = (ValueScoreFunction) other;
            // Equality and hashing leave out paths and context and compare only field, type and
            // value.
            return field.equals(that.field) && type == that.type && value.equals(that.value);
        }

        @Override
        protected int doHashCode() {
            return Objects.hash(field, type, value);
        }
    }
}

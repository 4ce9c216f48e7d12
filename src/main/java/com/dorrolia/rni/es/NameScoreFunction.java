/*
 * Scores each document by matching a query name against the names stored in one field, and the
 * result replaces the query's own score. For each index segment it loads the field's binary doc
 * values. Each stored value is parsed as JSON into names, and each name is matched against the
 * query name using the named parameter universe. The highest match wins. A document scores 0 when
 * its sub-query score is under the rescore restriction, when it has no value, or when it has no
 * non-null names. Equality and hashing use the query name, the field's name, the universe and both
 * numeric settings.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;

import java.io.IOException;
import java.util.Objects;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.lucene.search.function.CombineFunction;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.XContentParserConfiguration;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * Scores a document by the best match between the query name and the names of its rni_name field.
 */
public class NameScoreFunction extends ScoreFunction {

    /**
     * Static parameters of name parsing and scoring.
     */
    public static class Params extends StaticParameterSet {
        /**
         * Read from the parameter set when setUp runs.
         */
        boolean allowNullValue;

        protected void setUp() {
            allowNullValue = getBoolean("allowNullValue");
        }
    }

    private final Name queryName;
    private final IndexFieldData<?> fieldData;
    private final MappedFieldType fieldType;
    private final String universe;
    private final double windowSizeAllowance;
    private final double scoreToRescoreRestriction;

    public NameScoreFunction(Name queryName, IndexFieldData<?> fieldData, MappedFieldType fieldType, String universe,
                             SearchExecutionContext context, double windowSizeAllowance,
                             double scoreToRescoreRestriction) {
        // REPLACE is the default combine mode, so by default the match score stands in place of
        // the sub-query score.
        super(CombineFunction.REPLACE);
        this.queryName = queryName;
        this.fieldData = fieldData;
        this.fieldType = fieldType;
        this.universe = universe;
        this.windowSizeAllowance = windowSizeAllowance;
        this.scoreToRescoreRestriction = scoreToRescoreRestriction;
    }

    public double getWindowSizeAllowance() {
        return windowSizeAllowance;
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
        // Doc values are loaded per segment, so the docId passed to score is relative to this
        // segment.
        SortedBinaryDocValues values = fieldData.load(ctx).getBytesValues();
        return new LeafScoreFunction() {
            @Override
            public double score(int docId, float subQueryScore) throws IOException {
                // A document below the restriction is not scored at all.
                if (subQueryScore < scoreToRescoreRestriction || !values.advanceExact(docId)) {
                    return 0;
                }
                // Starts at 0, so a document whose values hold no names, or only null ones, scores
                // 0.
                double best = 0;
                // The values of a document are read in order by nextValue; this is only valid
                // after advanceExact has returned true above.
                for (int i = 0; i < values.docValueCount(); i++) {
                    BytesRef bytes = values.nextValue();
                    // Each value is a JSON document held in a slice of the BytesRef's array, given
                    // by its offset and length; try-with-resources closes the parser after each
                    // value.
                    try (XContentParser parser = JsonXContent.jsonXContent.createParser(
                            XContentParserConfiguration.EMPTY, bytes.bytes, bytes.offset, bytes.length)) {
                        // One stored value can hold several names; every non-null one is matched
                        // and the maximum is kept.
                        for (Name name : NameXContentParser.parse(parser)) {
                            if (name != null) {
                                best = Math.max(best, match(name));
                            }
                        }
                    }
                }
                return best;
            }

            @Override
            public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
                // The explanation runs score again rather than reusing an earlier result, and it
                // narrows the double to a float.
                return Explanation.match((float) score(docId, subQueryScore.getValue().floatValue()),
                        "name score of [" + fieldType.name() + "] against [" + queryName + "]");
            }
        };
    }

    /**
     * Looks up the scorer and the universe by name on every call, once per name.
     * NameMatchingException is wrapped in IOException so it can pass through score's signature.
     */
    private double match(Name name) throws IOException {
        try {
            return MatchScorerService.findMatchScorer()
                    .getResult(queryName, name, ParameterProfile.getUniverse(universe), false, false).getScore();
        } catch (NameMatchingException e) {
            throw new IOException("Error matching " + queryName + " with " + name, e);
        }
    }

    @Override
    public boolean needsScores() {
        // Scores are needed because score compares the sub-query score with the rescore
        // restriction.
        return true;
    }

    @Override
    protected boolean doEquals(ScoreFunction other) {
        NameScoreFunction that = (NameScoreFunction) other;
        // The field is compared by name rather than by field type instance, so two functions on
        // the same field name with equal settings are equal.
        return Objects.equals(queryName, that.queryName) && Objects.equals(fieldType.name(), that.fieldType.name())
                && Objects.equals(universe, that.universe)
                && windowSizeAllowance == that.windowSizeAllowance
                && scoreToRescoreRestriction == that.scoreToRescoreRestriction;
    }

    @Override
    protected int doHashCode() {
        // Hashes the same values that doEquals compares, so equal functions get equal hashes.
        return Objects.hash(queryName, fieldType.name(), universe, windowSizeAllowance, scoreToRescoreRestriction);
    }
}

/*
 * Scores each document by comparing one parsed query date with every date stored in a field's
 * binary doc values and keeping the highest match score. A builder supplies the query date, the
 * field data, the mapped field type and a universe name. For each index segment,
 * getLeafScoreFunction loads the field's byte values once and returns a scorer that deserializes
 * each stored value into a DateSpec and asks the match scorer service for a result. The score
 * replaces the sub-query score, and equality uses only the query date, the field name and the
 * universe.
 */
package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.plugin.MatchScorerService;
import com.dorrolia.rni.match.date.DateSpec;

import java.io.IOException;
import java.util.Arrays;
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

/**
 * Scores a document by the best match between the query date and the dates of its rni_date field.
 */
public class DateScoreFunction extends ScoreFunction {

    /**
     * Static parameters of date parsing and scoring.
     */
    public static class Params extends StaticParameterSet {
        /**
         * Set by setUp from the parameter named allowNullValue.
         */
        boolean allowNullValue;

        protected void setUp() {
            allowNullValue = getBoolean("allowNullValue");
        }
    }

    private final DateSpec queryDate;
    private final IndexFieldData<?> fieldData;
    private final MappedFieldType fieldType;
    private final String universe;

    public DateScoreFunction(DateSpec queryDate, IndexFieldData<?> fieldData, MappedFieldType fieldType,
                             String universe) {
        super(CombineFunction.REPLACE);
        this.queryDate = queryDate;
        this.fieldData = fieldData;
        this.fieldType = fieldType;
        this.universe = universe;
    }

    @Override
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) {
        // The doc values are loaded once per segment and shared by every score call of the
        // returned leaf function; the Lucene iterator only moves forward, so calls within a
        // segment must come in increasing doc id order.
        SortedBinaryDocValues values = fieldData.load(ctx).getBytesValues();
        return new LeafScoreFunction() {
            @Override
            public double score(int docId, float subQueryScore) throws IOException {
                // A document with no value in the field scores 0 instead of failing.
                if (!values.advanceExact(docId)) {
                    return 0;
                }
                // Because the maximum starts at 0, the result is never below 0; stored dates
                // scoring 0.4, 0.9 and 0.7 give 0.9.
                double best = 0;
                for (int i = 0; i < values.docValueCount(); i++) {
                    BytesRef bytes = values.nextValue();
                    // nextValue has to be called docValueCount times after advanceExact. The
                    // BytesRef can point into a larger buffer, so only offset to offset+length is
                    // copied before deserializing.
                    DateSpec date = DateSpec.deserialize(Arrays.copyOfRange(bytes.bytes, bytes.offset,
                            bytes.offset + bytes.length));
                    // The universe name is resolved to a parameter profile for each stored value,
                    // and each pairing's getResult score competes for the maximum.
                    best = Math.max(best, MatchScorerService.findMatchScorer()
                            .getResult(queryDate, date, ParameterProfile.getUniverse(universe), false, false).getScore());
                }
                return best;
            }

            @Override
            public Explanation explainScore(int docId, Explanation subQueryScore) throws IOException {
                // The explanation computes the score again and has no sub-details; score ignores
                // the sub-query value it is given.
                return Explanation.match((float) score(docId, subQueryScore.getValue().floatValue()),
                        "date score of [" + fieldType.name() + "] against [" + queryDate + "]");
            }
        };
    }

    @Override
    public boolean needsScores() {
        // The sub-query score is never read, so Elasticsearch does not need to compute it.
        return false;
    }

    @Override
    protected boolean doEquals(ScoreFunction other) {
        // The cast relies on the caller comparing only functions of the same class.
        DateScoreFunction that = (DateScoreFunction) other;
        return Objects.equals(queryDate, that.queryDate) && Objects.equals(fieldType.name(), that.fieldType.name())
                && Objects.equals(universe, that.universe);
    }

    @Override
    protected int doHashCode() {
        // Hashes the same three values that doEquals compares, so equal functions hash alike. The
        // field data object is part of neither.
        return Objects.hash(queryDate, fieldType.name(), universe);
    }
}

/*
 * Collects the settings for a name_score function (the mapped field, the query-side name, a window
 * size allowance and a score-to-rescore restriction) and turns them into a NameScoreFunction.
 * Values arrive through the fluent setters, which the parser calls after reading JSON, or from a
 * stream written by doWriteTo. doXContent renders the same values back as JSON. doToFunction
 * resolves the field against the search context and builds the query name only then.
 */
package com.dorrolia.rni.es;

import com.dorrolia.rni.match.NameBuilder;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Entry point to RNI name score function.
 */
public class NameScoreFunctionBuilder extends RNIScoreFunctionBuilder<NameScoreFunctionBuilder> {

    public static final NameScoreFunctionParser PARSER = new NameScoreFunctionParser();

    public static final String NAME = "name_score";

    private final String field;

    /**
     * Held as a builder and built only in doToFunction. It stays null until a queryName setter or
     * the stream sets it, and doToFunction then fails when it calls build on it.
     */
    private NameBuilder queryNameBuilder;

    /**
     * Starts at 1.0, the top of the accepted (0, 1] range, when the builder is created directly.
     * The parser passes its own default through the setter instead.
     */
    private double windowSizeAllowance = 1.0d;

    private double scoreToRescoreRestriction;

    public NameScoreFunctionBuilder(String fieldName) {
        /*
        Callers are required to name a field
         */
        this.field = Objects.requireNonNull(fieldName);
    }

    /**
     * Read from a stream.
     */
    public NameScoreFunctionBuilder(StreamInput in) throws IOException {
        // Reads in exactly the order doWriteTo writes: superclass state, field, name, then the two
        // doubles. Reordering either side breaks deserialization.
        super(in);
        this.field = in.readString();
        this.queryNameBuilder = Utils.readNameBuilder(in);
        this.windowSizeAllowance = in.readDouble();
        this.scoreToRescoreRestriction = in.readDouble();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        super.doWriteTo(out);

        out.writeString(this.field);
        Utils.writeNameBuilder(out, this.queryNameBuilder);
        out.writeDouble(this.windowSizeAllowance);
        out.writeDouble(this.scoreToRescoreRestriction);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Set a name for the query side of the scoring comparison.
     */
    public NameScoreFunctionBuilder queryName(NameBuilder queryName) {
        // All three queryName setters throw NullPointerException on null, so none of them can
        // store a null builder.
        this.queryNameBuilder = Objects.requireNonNull(queryName);
        return this;
    }

    /**
     * Set a name for the query side of the scoring comparison.
     */
    public NameScoreFunctionBuilder queryName(String queryName) {
        this.queryNameBuilder = NameBuilder.data(Objects.requireNonNull(queryName));
        return this;
    }

    /**
     * Set a name for the query side of the scoring comparison.
     */
    public NameScoreFunctionBuilder queryName(com.dorrolia.rni.match.Name queryName) {
        this.queryNameBuilder = NameBuilder.fromName(Objects.requireNonNull(queryName));
        return this;
    }

    /**
     * Set the window size allowance; must be in the range (0, 1].
     */
    public NameScoreFunctionBuilder windowSizeAllowance(double windowSizeAllowance) {
        // For example, 0.5 and 1.0 pass, while 0 and 1.5 throw IllegalArgumentException and leave
        // the field unchanged.
        if (windowSizeAllowance <= 0 || windowSizeAllowance > 1.0d) {
            throw new IllegalArgumentException(String.format("Window size allowance must be in range (0, 1], was [%f]",
                    windowSizeAllowance));
        }
        this.windowSizeAllowance = windowSizeAllowance;
        return this;
    }

    /**
     * Set the score to rescore restriction; must not be negative.
     */
    public NameScoreFunctionBuilder scoreToRescoreRestriction(double scoreToRescoreRestriction) {
        // Zero is accepted. A value such as -0.1 throws and keeps the previous value.
        if (scoreToRescoreRestriction < 0) {
            throw new IllegalArgumentException(String.format(
                "Score to rescore restriction cannot be negative, was [%f]", scoreToRescoreRestriction));
        }
        this.scoreToRescoreRestriction = scoreToRescoreRestriction;
        return this;
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        super.doXContent(builder, params);
        builder.field(NameScoreFunctionParser.QUERY_FIELD.getPreferredName(), field);
        // query_name is left out while no name is set, and the parser rejects JSON that lacks it.
        if (queryNameBuilder != null) {
            builder.field(NameScoreFunctionParser.QUERY_NAME.getPreferredName());
            NameXContent.addNameBuilderToBuilder(builder, queryNameBuilder);
        }
        builder.field(NameScoreFunctionParser.WINDOW_SIZE_ALLOWANCE.getPreferredName(), windowSizeAllowance);
        builder.field(NameScoreFunctionParser.SCORE_TO_RESCORE_RESTRICTION.getPreferredName(),
                scoreToRescoreRestriction);
        // This closes an object that this method never opens, so it must already be open when this
        // method runs.
        builder.endObject();
    }

    @Override
    protected ScoreFunction doToFunction(SearchExecutionContext context) {
        // Looks up the field's mapping with rni_name as the expected type. That mapping feeds both
        // the field-data lookup and the function itself.
        MappedFieldType mft = Utils.getMappedFieldType(field, "rni_name", context, LOGGER);

        return new NameScoreFunction(queryNameBuilder.build(),
                Utils.getFieldData(context, mft),
                mft,
                getUniverse(),
                context,
                windowSizeAllowance,
                scoreToRescoreRestriction);
    }

    @Override
    protected boolean doEquals(NameScoreFunctionBuilder other) {
        // Double.compare treats NaN as equal to itself and separates 0.0 from -0.0. This agrees
        // with the boxed Double hashing in doHashCode, so equal builders hash alike.
        return super.doEquals(other)
            && Objects.equals(queryNameBuilder, other.queryNameBuilder)
            && Objects.equals(this.field, other.field)
            && Double.compare(other.windowSizeAllowance, this.windowSizeAllowance) == 0
            && Double.compare(other.scoreToRescoreRestriction, this.scoreToRescoreRestriction) == 0;
    }


    @Override
    protected int doHashCode() {
        return Objects.hash(
                super.doHashCode(),
                this.queryNameBuilder,
                this.field,
                this.windowSizeAllowance,
                this.scoreToRescoreRestriction);
    }
}
